/*
 * Holds the single binding to the companion service that every Api object reads through. The first
 * getInstance binds with the bind action and host package. On connection, service and authService
 * are set, binding is cleared and each registered connection listener is told. On disconnection,
 * the service, auth and message-listener fields are cleared and the listeners are told again. A
 * failed bind leaves binding false with service null, which callers can check. Data changes pushed
 * by the service are routed to dataListeners by item type.
 */
package com.xiaomi.xms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.xiaomi.xms.wearable.auth.IAuthService;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.OnDataChangedListener;
import com.xiaomi.xms.wearable.service.ICompanionService;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process's one connection to the companion service, shared by every Api. It binds when first
 * asked for; binding stays true until the service is connected.
 */
public class ApiClient {
    public static final String ACTION_BIND = "com.xiaomi.xms.wearable.BIND_SERVICE";
    /** Package of the companion app that hosts the service (a placeholder here). */
    public static final String HOST_PACKAGE = "com.xiaomi.xms.wearable.host";

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static ApiClient instance;

    public final Context context;
    /**
     * Volatile so that code on any thread sees the writes made by the connection callbacks.
     */
    public volatile boolean binding;
    public volatile ICompanionService service;
    public volatile IAuthService authService;
    public volatile OnMessageReceivedListener messageListener;
    /**
     * A copy-on-write list lets a listener unregister itself while the notify loop is still
     * running over the list.
     */
    public final List<OnServiceConnectionListener> serviceConnectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by data item type; there is one listener per type, and a new put replaces the old one.
     */
    public final Map<Integer, OnDataChangedListener> dataListeners = new ConcurrentHashMap<>();

    /** Hands each data change the service pushes to the listener subscribed to its item type. */
    public final IDataCallback dataChangedCallback = new IDataCallback.Stub() {
        @Override
        public void onResult(DataItem item, Bundle bundle) {
            OnDataChangedListener listener = dataListeners.get(item.getType());
            if (listener != null) {
                listener.onDataChanged(item, bundle);
            }
        }

        @Override
        public void onFailure(Status status) {
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ICompanionService.Stub.asInterface(binder);
            // The auth service is reached through a binder that the companion service hands out;
            // it is null when the service is null.
            authService = service == null ? null : IAuthService.Stub.asInterface(service.getAuthBinder());
            binding = false;
            for (OnServiceConnectionListener listener : serviceConnectionListeners) {
                listener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            authService = null;
            // The message listener belonged to the lost service, so it is dropped with it.
            messageListener = null;
            for (OnServiceConnectionListener listener : serviceConnectionListeners) {
                listener.onServiceDisconnected();
            }
        }
    };

    private ApiClient(Context context) {
        this.context = context;
    }

    /** One client per application; a new application (a new process) gets its own. */
    public static synchronized ApiClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The stored client is replaced and bound again when asked for with a different
        // application context.
        if (instance == null || instance.context != app) {
            instance = new ApiClient(app);
            instance.bind();
        }
        return instance;
    }

    public static Intent serviceIntent() {
        return new Intent(ACTION_BIND).setPackage(HOST_PACKAGE);
    }

    private void bind() {
        binding = true;
        try {
            // bindService returns false when no service matches the intent, so binding ends false
            // at once; a thrown RuntimeException has the same result.
            binding = context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            binding = false;
        }
    }
}
