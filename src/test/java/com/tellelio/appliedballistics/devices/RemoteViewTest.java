/*
 * Checks that a connected Sig rangefinder's readings appear on the HUD's remote tab. setUp seeds a
 * single active gun profile and marks the menu help as seen, then the test reconnects the stub
 * through the Devices screen. It opens the remote tab, sends a shot and compares each remote field
 * with what FieldFormatter produces for the same value. Finally it picks the remote viewer in the
 * device's settings and checks that a newly started HUD opens on the remote view.
 */
package com.tellelio.appliedballistics.devices;

import android.view.View;
import android.widget.TextView;

import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.devices.SigRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote view: the HUD's remote screen shows what the connected rangefinder sends. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest extends BluetoothTestBase {

    /**
     * Profiles and the active profile are static, so each run starts from one known profile rather
     * than whatever an earlier test left behind.
     */
    @Before
    public void setUp() {
        LocalProfileManager.getProfiles().clear();
        LocalProfileManager.setActiveProfile(null);
        LocalProfileManager pm = new LocalProfileManager(RuntimeEnvironment.getApplication(), PreferencesManager.getInstance());
        // The list is cleared again after the manager is built, so the profile added below is the
        // only one, whatever the construction put in the shared list.
        LocalProfileManager.getProfiles().clear();
        GunProfile p = new GunProfile();
        p.pro = "Bolt 308";
        p.bc = 0.475;
        p.bw = 175;
        p.bd = 0.308;
        p.mv = 2600;
        p.zr = 100;
        pm.addProfile(p);
        pm.setActive(p);
        pm.saveProfiles();
        // With this flag already true, a HUD started by the test is not covered by the one-time
        // menu help.
        PreferencesManager.getInstance().editPreferences().putBoolean("KEY_DID_SHOW_MENU_DIALOG", true).commit();
    }

    /**
     * Casts to TextView, so the id must name a TextView in the HUD's layout or the cast fails.
     */
    private static String text(HUDActivity hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }

    /** What a field shows for a value: the project's own formatter on a fresh field. */
    private static String shown(HUDActivity hud, double value, int type) {
        // A fresh TextView is formatted so the expected text comes from the same code path the HUD
        // uses, not from a hand-written string.
        TextView tv = new TextView(hud);
        FieldFormatter.Update(tv, value, type);
        // Upper-cased because the remote fields are compared against this text in capitals.
        return tv.getText().toString().toUpperCase();
    }

    /** With the rangefinder connected, the HUD's remote tab shows the range, holds and wind it sends. */
    @Test
    public void remoteTabShowsWhatTheRangefinderSends() throws InterruptedException {
        SigRangefinder sig = new SigRangefinder("K3000BDX 0044", "00:11:22:33:44:5B", "SG005B");
        // reconnect hands back the Devices screen, which is needed again at the end to open the
        // device's settings.
        DeviceListActivity screen = reconnect(sig, () -> sig.unlocked);

        HUDActivity hud = start(HUDActivity.class, null);
        assertEquals(View.VISIBLE, hud.findViewById(R.id.sub_nav_remote).getVisibility());
        hud.findViewById(R.id.sub_nav_remote).performClick();
        idle();
        assertEquals(View.VISIBLE, hud.findViewById(R.id.hud_remote_view).getVisibility());
        // The remote view replaces the main HUD layout rather than sitting beside it.
        assertEquals(View.GONE, hud.findViewById(R.id.ll_hud_main).getVisibility());

        sig.range(612.0, -3.5, 271.0);
        // Kept in a local so the await lambda below can read it.
        String range = shown(hud, 612.0, 7);
        // Awaited rather than asserted, because the range frame reaches the field asynchronously.
        await("the range on the remote view", () -> range.equals(text(hud, R.id.remote_range_value)));
        assertEquals(shown(hud, 5.0, 6), text(hud, R.id.remote_hud_ws1));
        assertEquals(shown(hud, 3.0, 25), text(hud, R.id.remote_wd_angle));
        TextView elevation = new TextView(hud);
        // Formatted with the same extra arguments and the same 612.0 range the HUD passes, so the
        // text depends only on DeviceData.el.
        FieldFormatter.Update(elevation, DeviceData.el, 5, false, true, 612.0);
        assertEquals(elevation.getText().toString(), text(hud, R.id.remote_elevation_value));
        // A nonzero elevation keeps the previous comparison from passing on two empty readouts.
        assertTrue(DeviceData.el != 0);

        // Back on the HUD tab, the remote view chosen in the device's settings opens the next HUD on the remote tab.
        hud.findViewById(R.id.sub_nav_hud).performClick();
        idle();
        // Leaving the remote tab hides the remote view again.
        assertEquals(View.GONE, hud.findViewById(R.id.hud_remote_view).getVisibility());
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        // The settings are reached from the Devices screen returned by reconnect, after its queued
        // started intents have been drained.
        openSettings(screen).findViewById(R.id.tv_settings_viewer_remote).performClick();
        idle();
        // A new HUD, not the one above, shows that the chosen viewer decides the starting tab.
        assertEquals(View.VISIBLE, start(HUDActivity.class, null).findViewById(R.id.hud_remote_view).getVisibility());
    }
}
