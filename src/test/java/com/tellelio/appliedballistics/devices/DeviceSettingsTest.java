package com.tellelio.appliedballistics.devices;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.MainActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.SettingsActivity;
import com.tellelio.appliedballistics.SplashScreenActivity;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.units.FieldFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.devices.CalypsoWindMeter;
import stubs.devices.DaasDisplay;
import stubs.devices.SigRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app sends a connected device, and how the settings a user changes
 * change it, asserted on the frames the stand-in devices received.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends BluetoothTestBase {
    private final CalypsoWindMeter calypso = new CalypsoWindMeter("WDOT 7781", "00:11:22:33:44:77", "1.030");
    private final SigRangefinder sig = new SigRangefinder("K3000BDX 0042", "00:11:22:33:44:55", "SG0042");
    private final DaasDisplay daas = new DaasDisplay("DAAS 0007", "00:11:22:33:44:99");

    /** The settings the latitude test changes, which the app keeps in static fields. */
    private final int rangeUnits = Preferences.range_units;
    private final double latitude = Preferences.latitude;

    @After
    public void tearDown() {
        Preferences.range_units = rangeUnits;
        Preferences.latitude = latitude;
    }

    /** The text of a frame without its checksum. */
    private static String text(String frame) {
        return frame == null ? null : frame.substring(0, frame.lastIndexOf(','));
    }

    /**
     * Taps a view once the Bluetooth queue is idle: the app drops a command whose kind is still
     * queued (the heartbeat's environment request and the temperature override share one kind).
     */
    private void tap(android.app.Activity screen, int id) throws InterruptedException {
        await("an idle link", BluetoothLeService.messageQueue::isEmpty);
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Types into a field the way a user does: tap the row, type, press Done (the tap may commit the
     * field's old text, so the typing waits for the link to be idle, as for tap()).
     */
    private void type(android.app.Activity screen, int row, int field, String value) throws InterruptedException {
        screen.findViewById(row).performClick();
        idle();
        await("an idle link", BluetoothLeService.messageQueue::isEmpty);
        EditText et = screen.findViewById(field);
        assertTrue(et.hasFocus());
        et.setText(value);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * With the rangefinder paired, the HUD sends it the latitude, the remote view sends the
     * environment it shows (and the temperature override), and closing Settings sends the settings.
     */
    @Test
    public void environmentLatitudeAndSettingsGoToTheRangefinder() throws InterruptedException {
        // The splash makes the default profile that the HUD shows; the menu help has been seen.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        PreferencesManager.getInstance().editPreferences().putBoolean("KEY_DID_SHOW_MENU_DIALOG", true).commit();
        Preferences.latitude = 47.25;
        pair(sig);
        assertTrue(BluetoothLeService.btConnected);

        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.ll_hud_card).performClick();
        HUDActivity hud = start(HUDActivity.class, shadowOf(home).getNextStartedActivity());
        await("the latitude", () -> sig.last(":AL") != null);
        assertEquals(":AL,47.25", text(sig.last(":AL")));

        // The remote view: the temperature typed by hand replaces the device's own reading.
        hud.findViewById(R.id.sub_nav_remote).performClick();
        idle();
        tap(hud, R.id.iv_remote_pencil_temp);
        await("the temperature override", () -> sig.last(":TO") != null && sig.last(":TO").startsWith(":TO,S,"));
        type(hud, R.id.ll_remote_hud_temp, R.id.remote_hud_temp, "41");
        double temp = DeviceData.temp;
        assertEquals(41, FieldFormatter.Convert(temp, 3), 0.05);
        String shown = String.format(Locale.US, "%.3f", temp);
        await("the environment", () -> sig.last(":DP") != null && text(sig.last(":DP")).split(",")[6].equals(shown));

        // The device's own temperature again: the override is cleared.
        tap(hud, R.id.iv_remote_lrf_temp);
        await("the override cleared", () -> ":TO,C".equals(sig.last(":TO")));

        // Settings: range in meters, sent when the screen closes.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.tv_settings_range_meters).performClick();
        settings.get().findViewById(R.id.tv_settings_pres_mbar).performClick();
        settings.pause().stop().destroy();
        await("the settings", () -> sig.last(":DS") != null);
        assertEquals("2", text(sig.last(":DS")).split(",")[5]);
        // the 12th field is the pressure units (mbar)
        assertEquals("2", text(sig.last(":DS")).split(",")[12]);
    }

    /**
     * On the Calypso's settings screen the rangefinder the user picks is sent to the meter (the
     * old pairing cleared first), kept for the next time the screen opens, and cleared again.
     */
    @Test
    public void pairedRangefinderGoesToTheCalypso() throws InterruptedException {
        DeviceListActivity devices = open();
        await("both devices listed", () -> {
            sig.advertise();
            calypso.advertise();
            return row(devices, sig.name) != null && row(devices, calypso.name) != null;
        });
        row(devices, calypso.name).findViewById(R.id.ll_active_card).performClick();
        await("the Calypso link", () -> BluetoothLeService.ready && calypso.last(":DD") != null);

        GenericDeviceSettings settings = openSettings(devices);
        tap(settings, R.id.ll_calpyso_lrf_picker);
        View choice = option(sig.name);
        int before = calypso.received.size();
        choice.performClick();
        android.widget.ImageView live = settings.findViewById(R.id.iv_calypso_device_connected);
        // The meter's answer shows the pairing as live.
        await("the pairing and its answer", () -> sig.name.equals(calypso.pairedRangefinder)
                && live.getDrawable() != null && shadowOf(live.getDrawable()).getCreatedFromResId() == R.drawable.ic_bt_connected);
        List<String> sent = new ArrayList<>();
        for (String frame : calypso.received.subList(before, calypso.received.size())) sent.add(text(frame));
        assertTrue(sent.toString(), sent.contains(":CC,C") && sent.indexOf(":CC,C") < sent.indexOf(":CC,S," + sig.name));
        assertEquals(sig.name, ((TextView) settings.findViewById(R.id.tv_paired_lrf_name)).getText().toString());
        assertEquals(R.drawable.ic_bt_connected, shadowOf(live.getDrawable()).getCreatedFromResId());

        // The pairing is kept: the screen opened again sends it to the meter again.
        calypso.pairedRangefinder = "";
        openSettings(devices);
        await("the kept pairing", () -> sig.name.equals(calypso.pairedRangefinder));

        tap(settings, R.id.btn_clear_paired_device);
        await("the pairing cleared", () -> calypso.pairedRangefinder.isEmpty());
        assertEquals(":CC,C", text(calypso.last(":CC")));
    }

    /**
     * DAAS: the display element the user sets up on the display's settings screen is what
     * "send" sends it, and a changed element sends the change.
     */
    @Test
    public void daasElementSettingsGoToTheDisplay() throws InterruptedException {
        DeviceListActivity devices = tapInList(daas);
        await("the display link", () -> BluetoothLeService.ready && daas.unlocked);

        GenericDeviceSettings settings = openSettings(devices);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_daas_controls).getVisibility());
        settings.findViewById(R.id.ll_daas_element_picker).performClick();
        option("Range Value").performClick();
        settings.findViewById(R.id.ll_daas_font_picker).performClick();
        option("24 Pt Font").performClick();
        settings.findViewById(R.id.tv_daas_show_yes).performClick();
        type(settings, R.id.ll_daas_x_pos, R.id.et_daas_x_pos, "120");
        type(settings, R.id.ll_daas_y_pos, R.id.et_daas_y_pos, "40");
        assertEquals("Range Value", ((TextView) settings.findViewById(R.id.tv_daas_element)).getText().toString());
        tap(settings, R.id.btn_send_to_daas);
        await("the element", () -> daas.element != null);
        assertEquals("2,120,40,6,1", String.join(",", daas.element));

        settings.findViewById(R.id.ll_daas_element_picker).performClick();
        option("Heading Value").performClick();
        settings.findViewById(R.id.tv_daas_show_no).performClick();
        tap(settings, R.id.btn_send_to_daas);
        await("the changed element", () -> daas.element[0].equals("8"));
        assertEquals("8,120,40,6,0", String.join(",", daas.element));
    }
}
