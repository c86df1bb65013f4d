/*
 * Maps a band's design width to the asset folder and the list of preset backgrounds offered for
 * it. Only the band10 width selects the 16-entry set; every other width gets the 20-entry set. The
 * folder is band10, redmiwatch, or band9pro as the fallback.
 */
package com.daltelor.phone;

/** 系统预设背景图集合，按手环屏宽分资产目录：band10(212 宽) / band9pro / redmiwatch(432 宽)。 */
public class PresetCatalog {

    public static final String DIR_BAND10 = "presets/band10";
    public static final String DIR_BAND9PRO = "presets/band9pro";
    public static final String DIR_REDMIWATCH = "presets/redmiwatch";

    private PresetCatalog() {}

    /** 按手环屏宽选资产目录 */
    public static String assetDir(int designWidth) {
        if (designWidth == BandDevice.WIDTH_BAND10) return DIR_BAND10;
        if (designWidth == BandDevice.WIDTH_REDMIWATCH) return DIR_REDMIWATCH;
        // Any width matching neither constant, including unknown devices, falls through to the
        // band9pro folder.
        return DIR_BAND9PRO;
    }

    /** {key, 中文显示名}：212 宽用 16 张的 band10 集，其它用 20 张的合并集 */
    public static String[][] listFor(int designWidth) {
        // The arrays are returned without copying, so every caller shares them and any change is
        // seen by all.
        return designWidth == BandDevice.WIDTH_BAND10 ? BAND10 : BAND9PRO_AND_REDMI;
    }

    private static final String[][] BAND10 = {
            {"gradient", "默认"}, {"starry", "星光"}, {"aurora", "极光"},
            {"beach", "海滩"}, {"cave", "洞穴"}, {"city_lights", "城市灯火"},
            {"cliff_waves", "悬崖听涛"}, {"dead_branch", "月下枯枝"},
            {"deep_sea", "深海"}, {"desert_stars", "沙漠星河"},
            {"floating_light", "浮光掠影"}, {"forest", "森林"},
            {"geometric", "几何圆环"}, {"glow", "暗夜光晕"},
            {"red_maple", "月夜红枫"}, {"volcano", "火山"}
    };

    /**
     * Same order as BAND10 plus lighthouse, nebula, silk and zen_garden; gradient, labelled
     * default, stays first in both sets.
     */
    private static final String[][] BAND9PRO_AND_REDMI = {
            {"gradient", "默认"}, {"starry", "星光"}, {"aurora", "极光"},
            {"beach", "海滩"}, {"cave", "洞穴"}, {"city_lights", "城市灯火"},
            {"cliff_waves", "悬崖听涛"}, {"dead_branch", "月下枯枝"},
            {"deep_sea", "深海"}, {"desert_stars", "沙漠星河"},
            {"floating_light", "浮光掠影"}, {"forest", "森林"},
            {"geometric", "几何圆环"}, {"glow", "暗夜光晕"},
            {"lighthouse", "灯塔"}, {"nebula", "星云"}, {"red_maple", "月夜红枫"},
            {"silk", "丝绸质感"}, {"volcano", "火山"}, {"zen_garden", "禅园"}
    };
}
