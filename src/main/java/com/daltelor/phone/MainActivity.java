/*
 * Runs the phone side of a band companion app as one screen with four tabs: device, sync, methods
 * and analysis. Connecting is a chain of callbacks: wait for the companion service, take the first
 * connected band node, request device-manager permission, register a single message listener, then
 * ask the band for its screen width, device code and activation state. Every band message is
 * posted to the main thread and offered to the method, data-sync and image handlers in that order.
 * The shared nodeId is non-null only while connected and gates backup, restore, image upload and
 * method push. designWidth picks the preset images and the crop size.
 */
package com.daltelor.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;
import com.xiaomi.xms.wearable.service.ServiceApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MethodRenderer.Host {

    private static final String PREFS = "daltelor";
    /**
     * Joined with a built-in method id to form one boolean key per method. For example, id "x"
     * gives the key builtin_pushed_x.
     */
    private static final String KEY_BUILTIN_PUSHED = "builtin_pushed_";
    /**
     * The three request codes must differ because onActivityResult tells the results apart only by
     * them.
     */
    private static final int REQ_EDIT_METHOD = 11;
    private static final int REQ_PICK_IMAGE = 12;
    private static final int REQ_CROP = 13;
    /**
     * Subdirectory of the app files dir that keeps uploaded crops so they can be sent again from
     * "my presets".
     */
    private static final String MINE_DIR = "mine";

    private ServiceApi serviceApi;
    private NodeApi nodeApi;
    private AuthApi authApi;
    private MessageApi messageApi;
    private DataSyncHandler dataSync;
    private ImageTransferHandler imageTransfer;
    private MethodTransferHandler methodTransfer;
    /**
     * listen posts every band message through this handler so the handlers and views are only
     * touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Set only in onConnected and cleared in onConnectFailed; isConnected treats null as not
     * connected.
     */
    private String nodeId;
    private String nodeName;
    /**
     * Stays at the default until onConnected picks a cached, guessed or default width; a later
     * device reply can overwrite it.
     */
    private int designWidth = BandDevice.DEFAULT_WIDTH;

    private View[] tabPages;
    private TextView[] tabButtons;
    private TextView tvConnStatus, tvDeviceName, tvModelStatus, tvActivation;
    private LinearLayout methodsContainer, analysisContainer, syncLog, library;
    private View transferOverlay;
    private CheckBox cbSyncRecords;
    private ProgressBar syncProgress;
    private TextView tvSyncPct, tvSyncAction, tvLastDone;

    /** 内置学习法是否已被手环确认导入。 */
    public static boolean isBuiltinPushed(Context ctx, String builtinId) {
        // A method that was never acknowledged has no key, so it reads as false.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BUILTIN_PUSHED + builtinId, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views pick it up.
        ThemeStore.applySaved(this);
        setContentView(R.layout.activity_main);

        // Pages and buttons must stay in the same order because showTab uses one index for both
        // arrays.
        tabPages = new View[]{findViewById(R.id.device_tab), findViewById(R.id.sync_tab),
                findViewById(R.id.methods_tab), findViewById(R.id.analysis_tab)};
        tabButtons = new TextView[]{findViewById(R.id.tab_device), findViewById(R.id.tab_sync),
                findViewById(R.id.tab_methods), findViewById(R.id.tab_analysis)};
        for (int i = 0; i < tabButtons.length; i++) {
            final int idx = i;
            tabButtons[i].setOnClickListener(v -> showTab(idx));
        }
        showTab(0);
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        tvConnStatus = findViewById(R.id.tv_conn_status);
        tvDeviceName = findViewById(R.id.tv_device_name);
        tvModelStatus = findViewById(R.id.tv_model_status);
        tvActivation = findViewById(R.id.tv_activation_status);

        // All three transfer handlers share this messageApi, so they all use the same band
        // channel.
        serviceApi = new ServiceApi(this);
        nodeApi = new NodeApi(this);
        authApi = new AuthApi(this);
        messageApi = new MessageApi(this);
        dataSync = new DataSyncHandler(messageApi);
        imageTransfer = new ImageTransferHandler(messageApi);
        methodTransfer = new MethodTransferHandler(messageApi);

        findViewById(R.id.btn_scan).setOnClickListener(v -> connect());

        methodsContainer = findViewById(R.id.methods_container);
        // Methods, backup info, analysis and library are drawn before any connection, so every
        // renderer must work with nodeId null.
        renderMethods();

        cbSyncRecords = findViewById(R.id.cb_sync_records);
        syncProgress = findViewById(R.id.sync_progress);
        tvSyncPct = findViewById(R.id.sync_progress_pct);
        tvSyncAction = findViewById(R.id.sync_progress_action);
        syncLog = findViewById(R.id.layout_sync_log);
        tvLastDone = findViewById(R.id.tv_last_done);
        findViewById(R.id.btn_backup).setOnClickListener(v -> backup());
        findViewById(R.id.btn_restore).setOnClickListener(v -> restore());
        // Passing 0 tells showLastBackup to take the time from the device list in the stored
        // backup.
        showLastBackup(0);

        analysisContainer = findViewById(R.id.analysis_container);
        renderAnalysis();

        library = findViewById(R.id.library_list);
        transferOverlay = findViewById(R.id.transfer_overlay);
        findViewById(R.id.btn_add_image).setOnClickListener(v -> pickImage());
        renderLibrary();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results without an Intent, are ignored for all three request
        // codes.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_EDIT_METHOD) onMethodSaved(data);
        else if (requestCode == REQ_PICK_IMAGE && data.getData() != null) cropImage(data.getData());
        else if (requestCode == REQ_CROP) onCropped(data.getStringExtra("crop_path"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background is reapplied on every resume so that changes made in settings show on
        // return.
        BackgroundManager.apply(this, findViewById(R.id.bg_image), findViewById(R.id.bg_scrim));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending transfers are cancelled and the band listener is removed when the activity goes
        // away.
        dataSync.cancelAll();
        imageTransfer.cancelAll();
        methodTransfer.cancelAll();
        if (nodeId != null) messageApi.removeListener(nodeId);
    }

    private void showTab(int idx) {
        for (int i = 0; i < tabPages.length; i++) {
            tabPages[i].setVisibility(i == idx ? View.VISIBLE : View.GONE);
            tabButtons[i].setTextColor(getColor(i == idx ? R.color.primary : R.color.text2));
        }
    }

    // ===== 连接手环 =====

    private void connect() {
        tvConnStatus.setText("正在连接服务…");
        // Each listener unregisters itself on its first event, so a tap on connect leaves no
        // listener behind once the service answers.
        serviceApi.registerServiceConnectionListener(new OnServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                serviceApi.unregisterServiceConnectionListener(this);
                findBand();
            }

            @Override
            public void onServiceDisconnected() {
                serviceApi.unregisterServiceConnectionListener(this);
                onConnectFailed("服务连接已断开");
            }
        });
        // Not binding and no service means the bind in ApiClient failed, so the failure is
        // reported at once instead of waiting for a callback.
        if (!serviceApi.apiClient.binding && serviceApi.apiClient.service == null) {
            onConnectFailed("未找到手环服务，请先安装并登录手环的手机应用");
        }
    }

    private void findBand() {
        tvConnStatus.setText("正在查找手环…");
        // Only the first connected node is used; an empty or null list ends the chain with a
        // message.
        nodeApi.getConnectedNodes().addOnSuccessListener(nodes -> {
            if (nodes == null || nodes.isEmpty()) {
                onConnectFailed("未发现已连接的手环，请先在手机上连接手环");
                return;
            }
            Node node = nodes.get(0);
            // Permission must be granted before listen registers the message channel.
            authApi.requestPermission(node.id, Permission.DEVICE_MANAGER)
                    .addOnSuccessListener(granted -> listen(node))
                    .addOnFailureListener(e -> onConnectFailed("手环权限被拒绝，请允许后重试"));
        }).addOnFailureListener(e -> onConnectFailed("查找手环失败: " + e.getMessage()));
    }

    private void listen(Node node) {
        // Raw bytes are decoded as UTF-8 text before being posted to the main thread.
        messageApi.addListener(node.id, (id, bytes) -> {
            String text = new String(bytes, StandardCharsets.UTF_8);
            main.post(() -> onBandMessage(text));
        }).addOnSuccessListener(v -> onConnected(node)).addOnFailureListener(e -> {
            // 本进程已注册过监听（重复点连接）时沿用原监听
            if (e instanceof IllegalStateException) onConnected(node);
            else onConnectFailed("建立消息通道失败: " + e.getMessage());
        });
    }

    /**
     * Each handle returns true when it consumed the text. The method handler gets first chance,
     * then data sync, and the image handler gets whatever is left.
     */
    private void onBandMessage(String text) {
        if (methodTransfer.handle(text)) return;
        if (dataSync.handle(text)) return;
        imageTransfer.handle(text);
    }

    private void onConnectFailed(String msg) {
        // The listener is removed before nodeId is cleared, because the removal needs the id.
        if (nodeId != null) messageApi.removeListener(nodeId);
        nodeId = null;
        tvConnStatus.setText(msg);
    }

    private void onConnected(Node node) {
        nodeId = node.id;
        nodeName = node.name;
        int cached = BandDevice.cachedWidth(this, nodeId);
        Integer guessed = BandDevice.guessWidthFromName(nodeName);
        // A cached width above 0 wins, then a width guessed from the node name, then the default.
        // For example, with nothing cached and a name the guess cannot match, the result is
        // DEFAULT_WIDTH.
        designWidth = cached > 0 ? cached : guessed != null ? guessed : BandDevice.DEFAULT_WIDTH;
        tvConnStatus.setText("已连接");
        tvDeviceName.setText("手环：" + nodeName);
        tvModelStatus.setText("型号：" + BandDevice.modelName(designWidth));
        // The library is redrawn because the preset list and asset folder depend on designWidth.
        renderLibrary();
        queryDevice();
    }

    private boolean isConnected() {
        // When connected this returns true with no toast; otherwise it shows a hint to connect on
        // the device tab.
        if (nodeId != null) return true;
        onToast("请先在「设备」页连接手环");
        return false;
    }

    private void queryDevice() {
        // A width reply saves the width for this node and redraws the library. Both a device-code
        // reply and an error go on to queryActivation, so activation is queried either way.
        dataSync.startDeviceQuery(nodeId, new SyncCallback() {
            @Override
            public void onDeviceWidth(int width) {
                BandDevice.saveWidth(MainActivity.this, nodeId, width);
                designWidth = width;
                renderLibrary();
            }

            @Override
            public void onDeviceCode(String deviceCode) {
                tvModelStatus.setText("型号：" + BandDevice.modelName(designWidth) + " · 设备码 " + deviceCode);
                queryActivation();
            }

            @Override
            public void onError(String msg) {
                tvModelStatus.setText("型号：" + BandDevice.modelName(designWidth) + "（设备码查询失败）");
                queryActivation();
            }
        });
    }

    private void queryActivation() {
        tvActivation.setText("激活状态：查询中…");
        dataSync.startActivationQuery(nodeId, new SyncCallback() {
            @Override
            public void onBackupReady(JSONObject payload) {
                // The activation answer arrives through onBackupReady; a missing "activated" field
                // counts as not activated.
                tvActivation.setText(payload.optBoolean("activated", false) ? "激活状态：已激活" : "激活状态：未激活");
            }

            @Override
            public void onError(String msg) {
                tvActivation.setText("激活状态：查询失败（" + msg + "）");
            }
        });
    }

    // ===== 备份 / 恢复 =====

    private void backup() {
        if (!isConnected()) return;
        startSync("备份中");
        // The checkbox decides whether records are included in the backup request.
        dataSync.startBackup(nodeId, cbSyncRecords.isChecked(), new SyncProgress() {
            @Override
            public void onBackupReady(JSONObject payload) {
                // The payload is merged into the stored backup under a source built from node id,
                // name and width; ok reports whether saving succeeded.
                boolean ok = BackupStore.saveMerged(MainActivity.this, payload,
                        BackupStore.sourceFor(nodeId, nodeName, designWidth));
                endSync(ok ? "备份完成" : "备份保存失败");
                showLastBackup(System.currentTimeMillis());
                // Analysis is recomputed because it reads the stored backup.
                renderAnalysis();
            }
        });
    }

    private void restore() {
        if (!isConnected()) return;
        // Restore sends the phone's stored backup to the band; null means no backup has been made
        // yet.
        JSONObject backup = BackupStore.load(this);
        if (backup == null) {
            onToast("手机上还没有备份，请先「备份到手机」");
            return;
        }
        startSync("恢复中");
        dataSync.startRestore(nodeId, backup, new SyncProgress() {
            @Override
            public void onRestoreDone(String msg) {
                endSync(msg);
                tvLastDone.setText("已恢复到手环：" + timeText(System.currentTimeMillis()));
            }
        });
    }

    private void startSync(String action) {
        // Each run clears the previous log and resets the bar to 0 before the handler starts
        // reporting.
        syncLog.removeAllViews();
        tvSyncAction.setText(action + "…");
        setSyncPercent(0);
    }

    private void endSync(String msg) {
        tvSyncAction.setText(msg);
        // The bar is forced to 100 and the final message is logged, whatever percentages arrived
        // before.
        setSyncPercent(100);
        logSync(msg);
    }

    private void setSyncPercent(int pct) {
        syncProgress.setProgress(pct);
        tvSyncPct.setText(pct + "%");
    }

    private void logSync(String line) {
        TextView tv = new TextView(this);
        tv.setText(line);
        tv.setTextColor(getColor(R.color.text2));
        tv.setTextSize(12);
        syncLog.addView(tv);
    }

    /** 进度写日志与进度条、错误提示出来的同步回调。 */
    private class SyncProgress extends SyncCallback {
        @Override
        public void onProgress(String msg) {
            logSync(msg);
        }

        @Override
        public void onProgressPercent(int pct) {
            setSyncPercent(pct);
        }

        @Override
        public void onError(String msg) {
            tvSyncAction.setText("失败：" + msg);
            logSync(msg);
            onToast(msg);
        }
    }

    /** when 为 0 时取备份里设备清单记下的最近备份时间。 */
    private void showLastBackup(long when) {
        JSONObject backup = BackupStore.load(this);
        if (backup == null) return;
        long last = when;
        // With when at 0, the latest lastBackupTs over all devices is used. For example, devices
        // with 100 and 250 give 250; if none has a timestamp, last stays 0 and the time part is
        // left out.
        if (last <= 0) for (JSONObject d : BackupStore.devices(backup)) last = Math.max(last, d.optLong("lastBackupTs", 0));
        tvLastDone.setText("上次备份：" + (last > 0 ? timeText(last) + " · " : "")
                + "来自 " + BackupStore.describeDeviceNames(backup));
    }

    private static String timeText(long ms) {
        // A new formatter is built on each call; times are shown as year-month-day hour:minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    // ===== 分析 =====

    private void renderAnalysis() {
        // The container is rebuilt from scratch on each call. Drawing stops after the first
        // message when there is no backup or too few records.
        analysisContainer.removeAllViews();
        InsightsEngine.Insights in = InsightsEngine.compute(BackupStore.load(this));
        if (!in.hasData) {
            addAnalysisText("还没有备份数据：在「同步」页点「备份到手机」后，这里会生成分析。", R.color.text2);
            return;
        }
        if (!in.enough) {
            addAnalysisText("记录太少（少于 " + InsightsEngine.MIN_RECORDS + " 条），多专注几次再来看分析。", R.color.text2);
            return;
        }
        addAnalysisTitle("总览");
        addAnalysisRow("专注次数", in.totalSessions + " 次");
        addAnalysisRow("总时长", duration(in.totalDur));
        addAnalysisRow("净专注时长", duration(in.netDur));
        addAnalysisRow("净专注率", in.netRatePct + "%");
        addAnalysisRow("单次最长", duration(in.maxSingle));
        addAnalysisRow("平均单次", String.format(Locale.US, "%.1f 分钟", in.avgSessionMin));
        addAnalysisRow("连续达标", in.streak + " 天" + (in.bestStreak > 0 ? "（最长 " + in.bestStreak + " 天）" : ""));

        addAnalysisTitle("节奏");
        // Integer.MIN_VALUE marks that no week-over-week comparison is available, so the row is
        // skipped.
        if (in.weeklyDeltaPct != Integer.MIN_VALUE) {
            addAnalysisRow("本周比上周", (in.weeklyDeltaPct >= 0 ? "+" : "") + in.weeklyDeltaPct + "%");
        }
        // Exactly four weekly labels and totals are read, in the order InsightsEngine gives.
        for (int i = 0; i < 4; i++) addAnalysisRow(in.weeklyLabels[i], duration(in.weeklySec[i]));
        String[] times = {"上午", "下午", "晚上", "深夜"};
        // topTimeIdx indexes the four time-of-day labels above; a negative value means no top
        // slot, so no row is shown.
        if (in.topTimeIdx >= 0) addAnalysisRow("最常专注时段", times[in.topTimeIdx] + "（" + in.topTimePct + "%）");
        addAnalysisRow("近 7 天达标", in.recent7GoalDays + " 天（前 7 天 " + in.prev7GoalDays + " 天）");

        addAnalysisTitle("专注质量");
        String[] buckets = {"低于 70%", "70–84%", "85–95%", "高于 95%"};
        for (int i = 0; i < 4; i++) addAnalysisRow("净专注率 " + buckets[i], in.netRateBuckets[i] + " 次");
        // Mood rows appear only when some sessions carry a mood rating, and pause rows only when
        // some session paused.
        if (in.moodTotal > 0) {
            addAnalysisRow("平均感受", String.format(Locale.US, "%.1f 分", in.moodAvg));
            addAnalysisRow("分心占比", in.distractedPct + "%");
        }
        if (in.pauseSessions > 0) {
            addAnalysisRow("平均暂停", String.format(Locale.US, "%.1f 次 / 次专注", in.avgPauseCount));
            addAnalysisRow("暂停占比", String.format(Locale.US, "%.0f%%", in.pauseRatioPct));
        }
        // The 30-day and month section is shown only when the daily series exists.
        if (in.daily30Sec != null) {
            addAnalysisTitle("近 30 天与本月");
            addAnalysisRow("近 30 天达标", in.heatmapGoalDays + " 天");
            addAnalysisRow("本月累计", duration(in.monthSec) + "（达标 " + in.monthGoalDays + " 天）");
            addAnalysisRow("本月日均", duration(in.monthAvgSec));
            if (in.monthDeltaPct != Integer.MIN_VALUE) {
                addAnalysisRow("比上月", (in.monthDeltaPct >= 0 ? "+" : "") + in.monthDeltaPct + "%");
            }
        }
        if (!in.suggestions.isEmpty()) {
            addAnalysisTitle("建议");
            for (String s : in.suggestions) addAnalysisText("· " + s, R.color.text);
        }
    }

    private static String duration(long sec) {
        // Seconds are dropped and hours shown only when at least one. For example, 3725 gives 1
        // hour 2 minutes, and 59 gives 0 minutes.
        long h = sec / 3600, m = (sec % 3600) / 60;
        return h > 0 ? h + " 小时 " + m + " 分钟" : m + " 分钟";
    }

    private void addAnalysisTitle(String title) {
        // A title is a normal analysis line made larger, given extra top padding and drawn in fake
        // bold.
        TextView tv = addAnalysisText(title, R.color.text);
        tv.setTextSize(16);
        tv.setPadding(0, dp(16), 0, dp(6));
        tv.getPaint().setFakeBoldText(true);
    }

    private TextView addAnalysisText(String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getColor(color));
        tv.setTextSize(14);
        tv.setPadding(0, dp(4), 0, dp(4));
        analysisContainer.addView(tv);
        return tv;
    }

    private void addAnalysisRow(String label, String value) {
        addAnalysisText(label + "：" + value, R.color.text);
    }

    private int dp(int v) {
        // Converts dp to pixels by density, truncating. For example, 4 at density 2.75 gives 11.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // ===== 图片 =====

    private void pickImage() {
        // Connection is checked before picking because the cropped image is uploaded as soon as it
        // comes back.
        if (!isConnected()) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_PICK_IMAGE);
    }

    private void cropImage(Uri uri) {
        // The crop target is the band screen size: designWidth wide and the height BandDevice
        // gives for that width.
        Intent intent = new Intent(this, CropImageActivity.class)
                .putExtra("uri", uri.toString())
                .putExtra("design_width", designWidth)
                .putExtra("design_height", BandDevice.screenHeight(designWidth));
        startActivityForResult(intent, REQ_CROP);
    }

    private void onCropped(String path) {
        // A null path or an unreadable file both end in a toast.
        byte[] png = path == null ? null : readFile(new File(path));
        if (png == null) {
            onToast("读取裁切结果失败");
            return;
        }
        // The upload is named with the current millis and kept in "my presets" once it succeeds.
        sendImage(png, "img_" + System.currentTimeMillis() + ".png", null, true);
    }

    private void sendPreset(String key, String name) {
        // The preset asset for the current width folder is scaled to the band screen; it is not
        // kept, so presets never enter "my presets".
        byte[] png = PresetImageScaler.scaleToScreen(this, PresetCatalog.assetDir(designWidth) + "/" + key + ".png",
                designWidth, BandDevice.screenHeight(designWidth));
        if (png == null) {
            onToast("预设图加载失败");
            return;
        }
        sendImage(png, key + ".png", name, false);
    }

    /** 分析文字配色后上传到手环；keep 为 true 时上传成功后收入「我的预设」。 */
    private void sendImage(byte[] png, String fileName, String note, boolean keep) {
        if (!isConnected()) return;
        // The PNG is decoded here to check it, fill the overlay thumbnail and analyse text colours
        // before sending.
        Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bmp == null) {
            onToast("图片解码失败");
            return;
        }
        // The colour result is sent to the band along with the image.
        String colors = ColorAnalyzer.analyze(bmp);
        ((ImageView) findViewById(R.id.iv_overlay_thumb)).setImageBitmap(bmp);
        ((TextView) findViewById(R.id.tv_overlay_name)).setText(note != null ? note : fileName);
        // The percent view is fetched once and captured by the callback.
        TextView pct = findViewById(R.id.tv_overlay_pct);
        pct.setText("0%");
        transferOverlay.setVisibility(View.VISIBLE);
        imageTransfer.startPng(nodeId, png, fileName, note, colors, new ImageTransferHandler.Callback() {
            @Override
            public void onProgress(String msg) {}

            @Override
            public void onProgressPercent(int p) {
                pct.setText(p + "%");
            }

            @Override
            public void onDone(String msg) {
                transferOverlay.setVisibility(View.GONE);
                // Only after a successful upload is a new image copied into the mine folder.
                if (keep) keepMine(fileName, png);
                onToast(msg);
            }

            @Override
            public void onError(String msg) {
                transferOverlay.setVisibility(View.GONE);
                onToast(msg);
            }
        });
    }

    private void keepMine(String fileName, byte[] png) {
        // The mkdirs result is not checked; any write failure is caught below and shown as a
        // toast.
        File dir = new File(getFilesDir(), MINE_DIR);
        dir.mkdirs();
        // The file keeps the upload name, so the same name overwrites an earlier file.
        try (FileOutputStream os = new FileOutputStream(new File(dir, fileName))) {
            os.write(png);
        } catch (Throwable t) {
            onToast("保存到我的预设失败: " + t.getMessage());
        }
        // The library is redrawn even when saving failed.
        renderLibrary();
    }

    private File[] mineFiles() {
        // listFiles gives null when the folder is missing, which becomes an empty array.
        File[] files = new File(getFilesDir(), MINE_DIR).listFiles();
        if (files == null) return new File[0];
        // Sorting by path puts img_<millis> names in time order, oldest first.
        Arrays.sort(files);
        return files;
    }

    private static byte[] readFile(File f) {
        try {
            // Any failure, including a missing file, returns null instead of throwing.
            return Files.readAllBytes(f.toPath());
        } catch (Throwable t) {
            return null;
        }
    }

    private void renderLibrary() {
        library.removeAllViews();
        File[] mine = mineFiles();
        // Each header shows the item count and redraws the library when toggled, so collapse state
        // is read again on every render.
        library.addView(LibrarySectionHelper.makeHeader(this, "我的预设", LibrarySectionHelper.KEY_MINE,
                LibrarySectionHelper.DEFAULT_MINE_COLLAPSED, mine.length, this::renderLibrary));
        if (LibrarySectionHelper.shouldRenderGrid(this, LibrarySectionHelper.KEY_MINE, LibrarySectionHelper.DEFAULT_MINE_COLLAPSED)) {
            if (mine.length == 0) {
                TextView empty = new TextView(this);
                empty.setText("还没有上传过图片，点「上传图片」从相册选一张");
                empty.setTextColor(getColor(R.color.text2));
                library.addView(empty);
            } else {
                renderMineGrid(mine);
            }
        }
        // Each preset row holds the asset key at index 0 and the display name at index 1.
        String[][] presets = PresetCatalog.listFor(designWidth);
        library.addView(LibrarySectionHelper.makeHeader(this, "预设库", LibrarySectionHelper.KEY_PRESET,
                LibrarySectionHelper.DEFAULT_PRESET_COLLAPSED, presets.length, this::renderLibrary));
        if (LibrarySectionHelper.shouldRenderGrid(this, LibrarySectionHelper.KEY_PRESET, LibrarySectionHelper.DEFAULT_PRESET_COLLAPSED)) {
            LinearLayout grid = newGrid();
            String dir = PresetCatalog.assetDir(designWidth);
            for (String[] p : presets) {
                Bitmap thumb = null;
                // If a thumbnail fails to load, the bitmap stays null and the tile is still added
                // and clickable.
                try (InputStream in = getAssets().open(dir + "/" + p[0] + ".png")) {
                    thumb = BitmapFactory.decodeStream(in);
                } catch (Throwable ignored) {}
                addTile(grid, thumb, p[1], v -> sendPreset(p[0], p[1]));
            }
        }
    }

    private void renderMineGrid(File[] mine) {
        LinearLayout grid = newGrid();
        for (int i = 0; i < mine.length; i++) {
            File f = mine[i];
            // Tiles are numbered from 1 by sorted position, not by file name.
            addTile(grid, BitmapFactory.decodeFile(f.getAbsolutePath()), "图片 " + (i + 1), v -> {
                byte[] png = readFile(f);
                // A kept image is sent again with keep false so it is not copied a second time.
                if (png != null) sendImage(png, f.getName(), null, false);
            });
        }
    }

    private LinearLayout newGrid() {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        // The grid is attached before tiles are added, so sections appear in the order they are
        // built.
        library.addView(grid);
        return grid;
    }

    /** 三列网格里加一格：缩略图 + 名字，点按上传。 */
    private void addTile(LinearLayout grid, Bitmap thumb, String label, View.OnClickListener onClick) {
        // The last child of the grid is the current row; a new row starts when there is none or it
        // already holds 3 tiles. For example, 7 tiles give rows of 3, 3 and 1.
        LinearLayout row = grid.getChildCount() == 0 ? null : (LinearLayout) grid.getChildAt(grid.getChildCount() - 1);
        if (row == null || row.getChildCount() == 3) {
            row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setWeightSum(3);
            grid.addView(row);
        }
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(4), dp(4), dp(4), dp(4));
        tile.setOnClickListener(onClick);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(thumb);
        tile.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(getColor(R.color.text));
        tv.setTextSize(12);
        tv.setGravity(Gravity.CENTER);
        tile.addView(tv);
        // Each tile has weight 1 of a sum of 3, so it keeps a third of the width even in a short
        // last row.
        row.addView(tile, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    // ===== 学习法 =====

    private void renderMethods() {
        // MethodRenderer calls back into this activity through the Host methods below.
        MethodRenderer.render(this, methodsContainer, this);
    }

    @Override
    public void onImportMethod(JSONObject builtin) {
        String id = builtin.optString("id");
        // The pushed flag for a built-in is written only after the band acknowledges it;
        // isBuiltinPushed reads that flag.
        pushMethod(builtin, () -> getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(KEY_BUILTIN_PUSHED + id, true).apply());
    }

    @Override
    public void onEditMethod(JSONObject existingOrNull) {
        Intent intent = new Intent(this, MethodEditorActivity.class);
        if (existingOrNull != null) intent.putExtra(MethodEditorActivity.EXTRA_EDIT_METHOD, existingOrNull.toString());
        startActivityForResult(intent, REQ_EDIT_METHOD);
    }

    private void onMethodSaved(Intent data) {
        // The list is redrawn on every save; a push follows only when the editor asked for import
        // and returned method JSON.
        renderMethods();
        String raw = data.getStringExtra(MethodEditorActivity.EXTRA_RESULT_METHOD);
        if (!data.getBooleanExtra(MethodEditorActivity.EXTRA_IMPORT, false) || raw == null) return;
        try {
            JSONObject m = new JSONObject(raw);
            String id = m.optString("id");
            // The method is marked pushed in MethodStore only once the band acknowledges it.
            pushMethod(m, () -> MethodStore.markPushed(this, id));
        } catch (Throwable t) {
            onToast("方法数据异常: " + t.getMessage());
        }
    }

    @Override
    public void onDeleteMethod(JSONObject m) {
        String id = m.optString("id");
        // The method is removed on the phone first. The band copy is removed only when it was
        // pushed and a band is connected.
        MethodStore.delete(this, id);
        renderMethods();
        if (!m.optBoolean("pushed", false)) {
            onToast("已删除: " + m.optString("name"));
        } else if (nodeId == null) {
            onToast("已从手机删除；手环未连接，手环上的该方法未删除");
        } else {
            // No ack action is needed here; the shared callback redraws the list and shows the
            // band's message.
            methodTransfer.remove(nodeId, id, m.optString("name"), methodCallback(null));
        }
    }

    @Override
    public void onToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** 推送到手环；手环确认后执行 onAck 并重绘学习法页。 */
    private void pushMethod(JSONObject m, Runnable onAck) {
        if (!isConnected()) return;
        methodTransfer.push(nodeId, m, methodCallback(onAck));
    }

    /**
     * Progress lines are ignored. Success runs onAck if given, then redraws the methods and shows
     * the message; errors only show a toast.
     */
    private MethodTransferHandler.Callback methodCallback(Runnable onAck) {
        return new MethodTransferHandler.Callback() {
            @Override
            public void onProgress(String line) {}

            @Override
            public void onDone(String message) {
                if (onAck != null) onAck.run();
                renderMethods();
                onToast(message);
            }

            @Override
            public void onError(String message) {
                onToast(message);
            }
        };
    }

    /** 只关心部分回调的同步回调基类。 */
    private abstract static class SyncCallback implements DataSyncHandler.Callback {
        @Override public void onProgress(String msg) {}
        @Override public void onBackupReady(JSONObject payload) {}
        @Override public void onRestoreDone(String msg) {}
        @Override public void onDeviceCode(String deviceCode) {}
    }
}
