package com.daltelor.phone;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int about_header = 2131165303;
        public static int app_icon = 2131165304;
        public static int bg_badge_glass = 2131165307;
        public static int bg_badge_gradient = 2131165308;
        public static int bg_banner_warn = 2131165309;
        public static int bg_bottom_glass = 2131165310;
        public static int bg_card = 2131165311;
        public static int bg_card_top = 2131165312;
        public static int bg_chip = 2131165313;
        public static int bg_dot_teal = 2131165314;
        public static int bg_icon_gradient = 2131165315;
        public static int bg_step_chip = 2131165316;
        public static int bg_tab_indicator = 2131165317;
        public static int bg_tab_pill = 2131165318;
        public static int empty_analysis = 2131165332;
        public static int empty_device = 2131165333;
        public static int empty_gallery = 2131165334;
        public static int ic_back = 2131165336;
        public static int ic_check = 2131165337;
        public static int ic_gear = 2131165340;
        public static int ic_tab_analysis = 2131165350;
        public static int ic_tab_methods = 2131165351;
        public static int ic_tab_sync = 2131165352;
        public static int ic_watch = 2131165353;
        public static int progress_sync = 2131165426;
        public static int ring_disconnected = 2131165427;
        public static int ring_error = 2131165428;
        public static int ring_gradient = 2131165429;
    }

    public static final class id {
        private id() {}
        public static int advanced_body = 2131230788;
        public static int advanced_header = 2131230789;
        public static int analysis_container = 2131230794;
        public static int analysis_tab = 2131230795;
        public static int banner_offline = 2131230805;
        public static int bg_image = 2131230810;
        public static int bg_scrim = 2131230811;
        public static int btn_add_image = 2131230815;
        public static int btn_back = 2131230816;
        public static int btn_backup = 2131230817;
        public static int btn_crop_cancel = 2131230818;
        public static int btn_crop_ok = 2131230819;
        public static int btn_goto_device = 2131230820;
        public static int btn_restore = 2131230821;
        public static int btn_save = 2131230822;
        public static int btn_save_import = 2131230823;
        public static int btn_scan = 2131230824;
        public static int btn_settings = 2131230825;
        public static int btn_step1_scan = 2131230826;
        public static int btn_test = 2131230827;
        public static int btn_view_detail = 2131230828;
        public static int cb_sync_records = 2131230831;
        public static int chip_row = 2131230841;
        public static int crop_hint = 2131230859;
        public static int crop_view = 2131230860;
        public static int cue_body = 2131230861;
        public static int cue_max_stepper = 2131230862;
        public static int cue_min_stepper = 2131230863;
        public static int cue_switch = 2131230864;
        public static int cycles_slider = 2131230868;
        public static int device_info = 2131230880;
        public static int device_tab = 2131230881;
        public static int et_name = 2131230907;
        public static int focus_slider = 2131230924;
        public static int focus_stepper = 2131230925;
        public static int guide_card = 2131230936;
        public static int iv_band_icon = 2131230954;
        public static int iv_empty_device = 2131230955;
        public static int iv_overlay_thumb = 2131230956;
        public static int iv_status_ring = 2131230957;
        public static int iv_transfer_icon = 2131230958;
        public static int layout_steps = 2131230963;
        public static int layout_steps_done = 2131230964;
        public static int layout_sync_log = 2131230965;
        public static int library_list = 2131230969;
        public static int longrest_block = 2131230975;
        public static int longrest_stepper = 2131230976;
        public static int methods_container = 2131231003;
        public static int methods_tab = 2131231004;
        public static int palette_row = 2131231071;
        public static int preview_container = 2131231086;
        public static int records_container = 2131231091;
        public static int rest_stepper = 2131231094;
        public static int row_background = 2131231101;
        public static int row_help = 2131231102;
        public static int row_theme_dark = 2131231104;
        public static int row_theme_light = 2131231105;
        public static int row_theme_system = 2131231106;
        public static int step_block_1 = 2131231158;
        public static int step_block_2 = 2131231159;
        public static int step_block_3 = 2131231160;
        public static int step_desc_1 = 2131231161;
        public static int step_desc_2 = 2131231162;
        public static int step_desc_3 = 2131231163;
        public static int step_status_1 = 2131231164;
        public static int step_status_2 = 2131231165;
        public static int step_status_3 = 2131231166;
        public static int step_title_1 = 2131231167;
        public static int step_title_2 = 2131231168;
        public static int step_title_3 = 2131231169;
        public static int strict_switch = 2131231172;
        public static int sync_info = 2131231175;
        public static int sync_progress = 2131231176;
        public static int sync_progress_action = 2131231177;
        public static int sync_progress_pct = 2131231178;
        public static int sync_tab = 2131231179;
        public static int tab_analysis = 2131231181;
        public static int tab_analysis_icon = 2131231182;
        public static int tab_analysis_pill = 2131231183;
        public static int tab_analysis_text = 2131231184;
        public static int tab_device = 2131231185;
        public static int tab_device_icon = 2131231186;
        public static int tab_device_pill = 2131231187;
        public static int tab_device_text = 2131231188;
        public static int tab_methods = 2131231189;
        public static int tab_methods_icon = 2131231190;
        public static int tab_methods_pill = 2131231191;
        public static int tab_methods_text = 2131231192;
        public static int tab_sync = 2131231193;
        public static int tab_sync_icon = 2131231194;
        public static int tab_sync_pill = 2131231195;
        public static int tab_sync_text = 2131231196;
        public static int transfer_card = 2131231234;
        public static int transfer_overlay = 2131231235;
        public static int tv_activation_status = 2131231244;
        public static int tv_advanced_chevron = 2131231245;
        public static int tv_backup_options_toggle = 2131231246;
        public static int tv_bg_value = 2131231247;
        public static int tv_check_dark = 2131231248;
        public static int tv_check_light = 2131231249;
        public static int tv_check_system = 2131231250;
        public static int tv_conn_status = 2131231251;
        public static int tv_conn_subtitle = 2131231252;
        public static int tv_cue_interval = 2131231253;
        public static int tv_cycles = 2131231254;
        public static int tv_device_name = 2131231255;
        public static int tv_last_done = 2131231256;
        public static int tv_model_status = 2131231257;
        public static int tv_name_count = 2131231258;
        public static int tv_name_error = 2131231259;
        public static int tv_overlay_name = 2131231260;
        public static int tv_overlay_pct = 2131231261;
        public static int tv_title = 2131231262;
        public static int tv_version = 2131231263;
        public static int tv_view_log = 2131231264;
        public static int vib_chips = 2131231270;
        public static int view_status_dot = 2131231272;
    }

    public static final class layout {
        private layout() {}
        public static int activity_crop = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_method_editor = 2131427358;
        public static int activity_records = 2131427359;
        public static int activity_settings = 2131427360;
        public static int tab_analysis = 2131427438;
        public static int tab_device = 2131427439;
        public static int tab_methods = 2131427440;
        public static int tab_sync = 2131427441;
    }

    public static final class color {
        private color() {}
        public static int amber_soft = 2131034139;
        public static int badge_glass = 2131034146;
        public static int bar_past = 2131034147;
        public static int bg = 2131034148;
        public static int blue = 2131034149;
        public static int blue_soft = 2131034150;
        public static int card = 2131034159;
        public static int card_stroke = 2131034160;
        public static int chart_amber = 2131034165;
        public static int chart_purple = 2131034166;
        public static int chart_rose = 2131034167;
        public static int chart_slate = 2131034168;
        public static int chart_teal = 2131034169;
        public static int chip_bg = 2131034170;
        public static int goal_line = 2131034217;
        public static int on_primary = 2131034846;
        public static int on_primary_soft = 2131034847;
        public static int orange = 2131034848;
        public static int primary = 2131034849;
        public static int primary_dark = 2131034850;
        public static int primary_soft = 2131034855;
        public static int purple_soft = 2131034860;
        public static int scrim = 2131034863;
        public static int text = 2131034874;
        public static int text2 = 2131034875;
        public static int track = 2131034878;
    }

    public static final class style {
        private style() {}
        public static int Theme_Daltelor = 2131690097;
    }
}
