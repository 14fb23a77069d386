package com.tellelio.appliedballistics.devices;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SplashScreenActivity;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.units.FieldFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.UUID;

import stubs.devices.GarminWatch;
import stubs.servers.LicenceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Bonded Garmin watches connect from the Devices screen over the watch's multi-link
 * service; their sensor frames reach DeviceData and the HUD, and the licence rules decide whether
 * the licence dialog shows. The licence server stand-in always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends BluetoothTestBase {
    private LicenceServer licences;

    @Before
    public void setUp() throws IOException {
        // The last watch link left its receive characteristic in the app's statics.
        GattAttributes.UUID_CHAR_RX_BUF = UUID.fromString(GattAttributes.CHAR_RX_BUF);
        DeviceData.device_solver_level = 0;
        Preferences.solver_level = 2;
        licences = new LicenceServer();
        PreferencesManager.getInstance().editPreferences().putString("PROVISIONING_URL", licences.url()).commit();
        // The app's start binds its Bluetooth service, as it is by the time a user opens the Devices screen.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
        remember();
        splash.pause().stop().destroy();
    }

    @After
    public void tearDown() {
        licences.close();
    }

    /** The licence dialog, if it is showing. */
    private static Dialog licenceDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(R.id.title);
        return title != null && "License Required".contentEquals(title.getText()) ? dialog : null;
    }

    /** Bonds the watch, taps it in the Devices screen's list and waits until it has answered the app's opening questions. */
    private DeviceListActivity connect(GarminWatch watch) throws InterruptedException {
        watch.bond();
        DeviceListActivity screen = open();
        View row = row(screen, watch.name);
        assertNotNull("the bonded watch is not listed", row);
        assertEquals(screen.getString(R.string.device_type_watch), ((TextView) row.findViewById(R.id.tv_device_type)).getText().toString());
        row.findViewById(R.id.ll_active_card).performClick();
        await("the watch's answers", () -> watch.last(":GI") != null && watch.last(":LL") != null && watch.last(":GK") != null
                && watch.deviceId.equals(DeviceData.deviceID));
        return screen;
    }

    /** A bonded watch connects from the Devices screen and its sensor frames land in DeviceData. */
    @Test
    public void bondedWatchConnectsAndSendsSensors() throws InterruptedException {
        GarminWatch watch = new GarminWatch("Instinct 2X Solar", "00:11:22:33:44:A1", "3400117", 4);
        DeviceListActivity screen = connect(watch);
        assertTrue("the watch did not register the app", watch.handle >= 0);
        assertTrue("the watch is not in the history", inHistory(watch.address));
        assertEquals(watch.name, ((TextView) screen.findViewById(R.id.tv_st_conn_strength)).getText().toString());
        await("the watch's solver level", () -> Preferences.solver_level == 4);
        assertNull("a licensed watch shows the licence dialog", licenceDialog());

        watch.sensors(71.5, 29.41, 38, 3.5, 182, 6.5, 95);
        idle();
        assertEquals(71.5, DeviceData.temp, 0.01);
        assertEquals(29.41, DeviceData.pressure, 0.001);
        assertEquals(38, DeviceData.humidity, 0.01);
        assertEquals(3.5, DeviceData.inc, 0.01);
        assertEquals(182, DeviceData.az, 0.01);
        assertEquals(6.5, DeviceData.ws1, 0.01);
        assertEquals(6.5, DeviceData.ws2, 0.01);
        assertEquals(95, DeviceData.wd, 0.01);
    }

    /** A tactix 8's readings show in the HUD when the shooter takes them from the device. */
    @Test
    public void tactixReadingsShowOnTheHud() throws InterruptedException {
        GarminWatch watch = new GarminWatch("tactix 8 Solar", "00:11:22:33:44:A8", "3400888", 4);
        connect(watch);
        watch.sensors(64.0, 28.87, 45, -2.0, 305, 4.0, 60);
        idle();
        assertEquals(28.87, DeviceData.pressure, 0.001);

        // the one-time menu help has been seen
        PreferencesManager.getInstance().editPreferences().putBoolean("KEY_DID_SHOW_MENU_DIALOG", true).commit();
        HUDActivity hud = start(HUDActivity.class, null);
        assertEquals("the HUD does not offer the watch's pressure", View.VISIBLE, hud.findViewById(R.id.ll_press_lrf).getVisibility());
        hud.findViewById(R.id.iv_press_lrf).performClick();
        hud.findViewById(R.id.iv_tmp_lrf).performClick();
        idle();
        assertEquals(shown(hud, 28.87, 10), ((TextView) hud.findViewById(R.id.et_hud_pres)).getText().toString());
        assertEquals(shown(hud, 64.0, 3), ((TextView) hud.findViewById(R.id.et_hud_temp)).getText().toString());
        assertEquals(28.87, Preferences.pressure, 0.001);
    }

    /** What the HUD shows for a value: the project's own formatter on a fresh field. */
    private static String shown(HUDActivity hud, double value, int type) {
        TextView tv = new TextView(hud);
        FieldFormatter.Update(tv, value, type);
        return tv.getText().toString();
    }

    /** An unlicensed watch asks the licence server, which refuses, and the licence dialog shows. */
    @Test
    public void unlicensedWatchShowsTheLicenceDialog() throws InterruptedException {
        GarminWatch watch = new GarminWatch("Instinct 2X Solar", "00:11:22:33:44:B2", "3400222", 0);
        connect(watch);
        await("the licence request", () -> !licences.requests.isEmpty());
        assertTrue(licences.requests.get(0), licences.requests.get(0).contains("devID=3400222"));
        await("the licence dialog", () -> licenceDialog() != null);
        assertEquals(0, DeviceData.device_solver_level);
        assertEquals(2, Preferences.solver_level);
    }

    /** A tactix Delta carries its licence: solver level 4 without asking the licence server, and no dialog. */
    @Test
    public void tactixDeltaNeedsNoLicenceServer() throws InterruptedException {
        GarminWatch watch = new GarminWatch("tactix Delta", "00:11:22:33:44:D4", "3400444", 4);
        connect(watch);
        await("the solver level", () -> Preferences.solver_level == 4);
        assertEquals(4, DeviceData.device_solver_level);
        assertTrue("the licence server was asked: " + licences.requests, licences.requests.isEmpty());
        assertNull(licenceDialog());
    }
}
