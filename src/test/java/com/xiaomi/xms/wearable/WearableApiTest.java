package com.xiaomi.xms.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.xms.wearable.auth.AuthApi;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.exception.AppNotInstalledException;
import com.xiaomi.xms.wearable.exception.DeviceDisconnectedException;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.exception.PermissionDeniedException;
import com.xiaomi.xms.wearable.exception.SignatureVerifyFailedException;
import com.xiaomi.xms.wearable.message.MessageApi;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.DataQueryResult;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.node.NodeApi;
import com.xiaomi.xms.wearable.notify.NotifyApi;
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener;
import com.xiaomi.xms.wearable.service.ServiceApi;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class WearableApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BandStandIn band = BandStandIn.install(app);

    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("task did not complete", task.isComplete());
        return task;
    }

    private static <T> T result(Task<T> task) throws InterruptedException {
        return await(task).getResult();
    }

    private static Exception failure(Task<?> task) throws InterruptedException {
        await(task);
        assertFalse(task.isSuccessful());
        return task.getException();
    }

    private ServiceApi connected() {
        ServiceApi serviceApi = new ServiceApi(app);
        shadowOf(Looper.getMainLooper()).idle();
        return serviceApi;
    }

    @Test
    public void connectionListenersBeforeAndAfterConnectingBothHearIt() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        ServiceApi serviceApi = new ServiceApi(app);
        assertTrue(serviceApi.apiClient.binding);
        serviceApi.registerServiceConnectionListener(listener(heard, "before"));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("before:connected"), heard);
        serviceApi.registerServiceConnectionListener(listener(heard, "after"));
        assertEquals(List.of("before:connected", "after:connected"), heard);
        assertEquals(band.apiLevel, (int) result(serviceApi.getServiceApiLevel()));
        assertTrue(new NodeApi(app).apiClient == serviceApi.apiClient);
    }

    private static OnServiceConnectionListener listener(List<String> heard, String name) {
        return new OnServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                heard.add(name + ":connected");
            }

            @Override
            public void onServiceDisconnected() {
                heard.add(name + ":disconnected");
            }
        };
    }

    @Test
    public void nodeCallsAnswerFromTheBand() throws Exception {
        connected();
        NodeApi nodeApi = new NodeApi(app);
        List<Node> nodes = result(nodeApi.getConnectedNodes());
        assertEquals(1, nodes.size());
        assertEquals("band-1", nodes.get(0).id);
        assertTrue(result(nodeApi.isWearAppInstalled("band-1")));
        assertNull(result(nodeApi.launchWearApp("band-1", "pages/index")));
        assertEquals("pages/index", band.launchedPath);

        band.appInstalled = false;
        assertFalse(result(nodeApi.isWearAppInstalled("band-1")));
        assertTrue(failure(nodeApi.launchWearApp("band-1", "x")) instanceof AppNotInstalledException);
    }

    @Test
    public void dataItemsAreQueriedAndSubscribedChangesHeardUntilUnsubscribed() throws Exception {
        connected();
        NodeApi nodeApi = new NodeApi(app);
        band.charging = true;
        band.batteryLevel = 42;
        assertTrue(result(nodeApi.query("band-1", DataItem.ITEM_CONNECTION)).isConnected);
        assertTrue(result(nodeApi.query("band-1", DataItem.ITEM_CHARGING)).isCharging);
        assertFalse(result(nodeApi.query("band-1", DataItem.ITEM_SLEEP)).isSleeping);
        assertTrue(result(nodeApi.query("band-1", DataItem.ITEM_WEARING)).isWearing);
        DataQueryResult battery = result(nodeApi.query("band-1", DataItem.ITEM_BATTERY));
        assertEquals(42, battery.battery);

        List<Boolean> changes = new CopyOnWriteArrayList<>();
        result(nodeApi.subscribe("band-1", DataItem.ITEM_CHARGING,
                (item, data) -> changes.add(data.getBoolean("charging_status"))));
        band.charging = false;
        band.pushChange(DataItem.ITEM_CHARGING);
        band.pushChange(DataItem.ITEM_SLEEP);
        assertEquals(List.of(false), changes);
        result(nodeApi.unsubscribe("band-1", DataItem.ITEM_CHARGING));
        band.pushChange(DataItem.ITEM_CHARGING);
        assertEquals(1, changes.size());
    }

    @Test
    public void permissionsAreCheckedAndRequestedAndARefusalFails() throws Exception {
        connected();
        AuthApi authApi = new AuthApi(app);
        assertFalse(result(authApi.checkPermission("band-1", Permission.DEVICE_MANAGER)));
        Permission[] got = result(authApi.requestPermission("band-1", Permission.DEVICE_MANAGER));
        assertArrayEquals(new Permission[]{Permission.DEVICE_MANAGER}, got);
        assertTrue(result(authApi.checkPermission("band-1", Permission.DEVICE_MANAGER)));
        assertArrayEquals(new boolean[]{true, false},
                result(authApi.checkPermissions("band-1", new Permission[]{Permission.DEVICE_MANAGER, Permission.NOTIFY})));

        band.refusePermissions = true;
        assertEquals("permission denied", failure(authApi.requestPermission("band-1", Permission.NOTIFY)).getMessage());
    }

    @Test
    public void oneMessageListenerAtATimeAndSendingNeedsTheBand() throws Exception {
        connected();
        MessageApi messageApi = new MessageApi(app);
        assertTrue(failure(messageApi.removeListener("band-1")) instanceof IllegalStateException);
        result(messageApi.addListener("band-1", (node, bytes) -> { }));
        assertTrue(failure(messageApi.addListener("band-1", (node, bytes) -> { })) instanceof IllegalStateException);
        result(messageApi.removeListener("band-1"));
        assertNull(band.messageListener);

        band.connected = false;
        assertTrue(failure(messageApi.sendMessage("band-1", new byte[]{1})) instanceof DeviceDisconnectedException);
    }

    @Test
    public void notificationReachesTheBand() throws Exception {
        connected();
        Status status = result(new NotifyApi(app).sendNotify("band-1", "专注完成", "25 分钟"));
        assertTrue(status.isSuccess());
        assertEquals(1, band.notifications.size());
        assertEquals("专注完成", band.notifications.get(0).getTitle());
        assertEquals("25 分钟", band.notifications.get(0).getMessage());
    }

    @Test
    public void failedStatusMapsToItsException() {
        assertTrue(ExceptionUtil.convertStatusToException(new Status(Status.DEVICE_DISCONNECTED)) instanceof DeviceDisconnectedException);
        assertTrue(ExceptionUtil.convertStatusToException(new Status(Status.PERMISSION_DENIED)) instanceof PermissionDeniedException);
        assertTrue(ExceptionUtil.convertStatusToException(new Status(Status.APP_NOT_INSTALLED)) instanceof AppNotInstalledException);
        assertTrue(ExceptionUtil.convertStatusToException(new Status(Status.SIGNATURE_VERIFY_FAILED)) instanceof SignatureVerifyFailedException);
        assertNull(ExceptionUtil.convertStatusToException(new Status(Status.FAILURE)));
        assertNull(ExceptionUtil.convertStatusToException(Status.RESULT_SUCCESS));
    }
}
