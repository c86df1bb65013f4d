package com.daltelor.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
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

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MethodRenderer.Host {

    private static final String PREFS = "daltelor";
    private static final String KEY_BUILTIN_PUSHED = "builtin_pushed_";
    private static final int REQ_EDIT_METHOD = 11;

    private ServiceApi serviceApi;
    private NodeApi nodeApi;
    private AuthApi authApi;
    private MessageApi messageApi;
    private DataSyncHandler dataSync;
    private ImageTransferHandler imageTransfer;
    private MethodTransferHandler methodTransfer;
    private final Handler main = new Handler(Looper.getMainLooper());

    private String nodeId;
    private String nodeName;
    private int designWidth = BandDevice.DEFAULT_WIDTH;

    private View[] tabPages;
    private TextView[] tabButtons;
    private TextView tvConnStatus, tvDeviceName, tvModelStatus, tvActivation;
    private LinearLayout methodsContainer;

    /** 内置学习法是否已被手环确认导入。 */
    public static boolean isBuiltinPushed(Context ctx, String builtinId) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BUILTIN_PUSHED + builtinId, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeStore.applySaved(this);
        setContentView(R.layout.activity_main);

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

        serviceApi = new ServiceApi(this);
        nodeApi = new NodeApi(this);
        authApi = new AuthApi(this);
        messageApi = new MessageApi(this);
        dataSync = new DataSyncHandler(messageApi);
        imageTransfer = new ImageTransferHandler(messageApi);
        methodTransfer = new MethodTransferHandler(messageApi);

        findViewById(R.id.btn_scan).setOnClickListener(v -> connect());

        methodsContainer = findViewById(R.id.methods_container);
        renderMethods();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_EDIT_METHOD) onMethodSaved(data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundManager.apply(this, findViewById(R.id.bg_image), findViewById(R.id.bg_scrim));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataSync.cancelAll();
        imageTransfer.cancelAll();
        methodTransfer.cancelAll();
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
        if (!serviceApi.apiClient.binding && serviceApi.apiClient.service == null) {
            onConnectFailed("未找到手环服务，请先安装并登录手环的手机应用");
        }
    }

    private void findBand() {
        tvConnStatus.setText("正在查找手环…");
        nodeApi.getConnectedNodes().addOnSuccessListener(nodes -> {
            if (nodes == null || nodes.isEmpty()) {
                onConnectFailed("未发现已连接的手环，请先在手机上连接手环");
                return;
            }
            Node node = nodes.get(0);
            authApi.requestPermission(node.id, Permission.DEVICE_MANAGER)
                    .addOnSuccessListener(granted -> listen(node))
                    .addOnFailureListener(e -> onConnectFailed("手环权限被拒绝，请允许后重试"));
        }).addOnFailureListener(e -> onConnectFailed("查找手环失败: " + e.getMessage()));
    }

    private void listen(Node node) {
        messageApi.addListener(node.id, (id, bytes) -> {
            String text = new String(bytes, StandardCharsets.UTF_8);
            main.post(() -> onBandMessage(text));
        }).addOnSuccessListener(v -> onConnected(node)).addOnFailureListener(e -> {
            // 本进程已注册过监听（重复点连接）时沿用原监听
            if (e instanceof IllegalStateException) onConnected(node);
            else onConnectFailed("建立消息通道失败: " + e.getMessage());
        });
    }

    private void onBandMessage(String text) {
        if (methodTransfer.handle(text)) return;
        if (dataSync.handle(text)) return;
        imageTransfer.handle(text);
    }

    private void onConnectFailed(String msg) {
        nodeId = null;
        tvConnStatus.setText(msg);
    }

    private void onConnected(Node node) {
        nodeId = node.id;
        nodeName = node.name;
        int cached = BandDevice.cachedWidth(this, nodeId);
        Integer guessed = BandDevice.guessWidthFromName(nodeName);
        designWidth = cached > 0 ? cached : guessed != null ? guessed : BandDevice.DEFAULT_WIDTH;
        tvConnStatus.setText("已连接");
        tvDeviceName.setText("手环：" + nodeName);
        tvModelStatus.setText("型号：" + BandDevice.modelName(designWidth));
        queryDevice();
    }

    private boolean isConnected() {
        if (nodeId != null) return true;
        Toast.makeText(this, "请先在「设备」页连接手环", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void queryDevice() {
        dataSync.startDeviceQuery(nodeId, new SyncCallback() {
            @Override
            public void onDeviceWidth(int width) {
                BandDevice.saveWidth(MainActivity.this, nodeId, width);
                designWidth = width;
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
                tvActivation.setText(payload.optBoolean("activated", false) ? "激活状态：已激活" : "激活状态：未激活");
            }

            @Override
            public void onError(String msg) {
                tvActivation.setText("激活状态：查询失败（" + msg + "）");
            }
        });
    }

    // ===== 学习法 =====

    private void renderMethods() {
        MethodRenderer.render(this, methodsContainer, this);
    }

    @Override
    public void onImportMethod(JSONObject builtin) {
        String id = builtin.optString("id");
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
        renderMethods();
        String raw = data.getStringExtra(MethodEditorActivity.EXTRA_RESULT_METHOD);
        if (!data.getBooleanExtra(MethodEditorActivity.EXTRA_IMPORT, false) || raw == null) return;
        try {
            JSONObject m = new JSONObject(raw);
            String id = m.optString("id");
            pushMethod(m, () -> MethodStore.markPushed(this, id));
        } catch (Throwable t) {
            onToast("方法数据异常: " + t.getMessage());
        }
    }

    @Override
    public void onDeleteMethod(JSONObject m) {
        String id = m.optString("id");
        MethodStore.delete(this, id);
        renderMethods();
        if (!m.optBoolean("pushed", false)) {
            onToast("已删除: " + m.optString("name"));
        } else if (nodeId == null) {
            onToast("已从手机删除；手环未连接，手环上的该方法未删除");
        } else {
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
