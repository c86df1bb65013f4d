/*
 * Robolectric tests of MainActivity's tabs, app background and connect flow against a BandStandIn
 * installed on the application. connect and pressConnect also serve other test classes as the way
 * to reach a connected screen: they press scan and wait for a final activation answer. The band's
 * fields are set before the activity acts, and flipping them mid-test changes what the next scan
 * finds.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.xiaomi.xms.wearable.ApiClient;

import standin.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final BandStandIn band = BandStandIn.install(RuntimeEnvironment.getApplication());

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the app and presses connect; waits until the device and activation queries ended. */
    static MainActivity connect(BandStandIn band) {
        return pressConnect(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static MainActivity pressConnect(MainActivity a) {
        a.findViewById(R.id.btn_scan).performClick();
        // Accepting all three final texts, activated, not activated or query failed, lets the
        // helper serve any band setup alike.
        Wait.until(() -> text(a, R.id.tv_activation_status).matches("激活状态：(已激活|未激活|查询失败.*)"));
        return a;
    }

    @Test
    public void mainScreenSwitchesTabsAndOpensSettings() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row pairs a tab button with its panel; after any click exactly that panel is
        // visible and the rest are gone. Comparing with == works because both loops walk the same
        // array.
        int[][] tabs = {{R.id.tab_device, R.id.device_tab}, {R.id.tab_sync, R.id.sync_tab},
                {R.id.tab_methods, R.id.methods_tab}, {R.id.tab_analysis, R.id.analysis_tab}};
        for (int[] tab : tabs) {
            a.findViewById(tab[0]).performClick();
            for (int[] other : tabs) {
                assertEquals(other == tab ? View.VISIBLE : View.GONE, a.findViewById(other[1]).getVisibility());
            }
        }
        a.findViewById(R.id.btn_settings).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void appBackgroundIsAppliedOnOpenAndAgainOnResume() {
        // Preset 1 is saved before the activity exists so the first build shows it; clearing it
        // and cycling pause and resume must hide it, proving the background is read again on
        // resume.
        BackgroundManager.setPreset(RuntimeEnvironment.getApplication(), 1);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.bg_image).getVisibility());
        BackgroundManager.clear(c.get());
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.bg_image).getVisibility());
    }

    @Test
    public void connectShowsTheBandAndCachesItsReportedWidth() throws Exception {
        band.nodeName = "我的手表";
        // The width the band reports must be cached under its node id for later reads.
        band.designWidth = BandDevice.WIDTH_REDMIWATCH;
        band.data.put("activated", true);
        MainActivity a = connect(band);
        assertEquals("已连接", text(a, R.id.tv_conn_status));
        assertEquals("手环：我的手表", text(a, R.id.tv_device_name));
        assertEquals("型号：红米手表 · 设备码 " + band.deviceCode, text(a, R.id.tv_model_status));
        assertEquals(BandDevice.WIDTH_REDMIWATCH, BandDevice.cachedWidth(a, band.nodeId));
        assertEquals("激活状态：已激活", text(a, R.id.tv_activation_status));
    }

    @Test
    public void rebuiltScreenConnectsAgainAndGetsTheBandReplies() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        pressConnect(c.get());
        // The client is captured from the first screen and checked after each rebuild; waiting for
        // its listener to clear lets the destroyed screen finish detaching before the new one
        // connects.
        ApiClient client = ApiClient.getInstance(c.get());
        MainActivity rebuilt = c.recreate().get();
        Wait.until(() -> client.messageListener == null);
        pressConnect(rebuilt);

        // With no band the scan fails; the screen is then rebuilt again and the band returns, and
        // the model line and a backup through SyncTabTest must still work.
        band.hasBand = false;
        rebuilt.findViewById(R.id.btn_scan).performClick();
        Wait.until(() -> text(rebuilt, R.id.tv_conn_status).startsWith("未发现已连接的手环"));
        Wait.until(() -> client.messageListener == null);
        MainActivity a = c.recreate().get();
        band.hasBand = true;
        pressConnect(a);
        assertEquals("型号：手环 10 · 设备码 " + band.deviceCode, text(a, R.id.tv_model_status));
        SyncTabTest.backup(a);
    }

    @Test
    public void refusedPermissionOrNoBandIsShownInTheStatus() {
        // A refused permission and a missing band each put their own message in the status, and
        // the second scan on the same screen runs after the first one failed.
        band.refusePermissions = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btn_scan).performClick();
        Wait.until(() -> text(a, R.id.tv_conn_status).startsWith("手环权限被拒绝"));

        band.refusePermissions = false;
        band.hasBand = false;
        a.findViewById(R.id.btn_scan).performClick();
        Wait.until(() -> text(a, R.id.tv_conn_status).startsWith("未发现已连接的手环"));
    }
}
