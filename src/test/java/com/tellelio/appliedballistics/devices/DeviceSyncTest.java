/*
 * Checks gun-profile and target transfer between the app's screens and device objects that record
 * every frame they receive. Each test first creates local profiles with add, then links a
 * rangefinder or watch through the Devices screen. Next it drives a button on the profile list,
 * the profile editor or the HUD target card. It then polls with await until the device object
 * shows the exchange has ended, and checks what the device stored or what reached
 * LocalProfileManager. The static profile list, the active profile and BluetoothLeService's static
 * link fields are shared across tests, which is why setUp resets the profile state.
 */
package com.tellelio.appliedballistics.devices;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.HUDActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.managers.ABSectorSelectorManager;
import com.tellelio.appliedballistics.managers.DeviceManager;
import com.tellelio.appliedballistics.managers.DeviceSyncManager;
import com.tellelio.appliedballistics.profiles.ProfileEditorActivity;
import com.tellelio.appliedballistics.profiles.ProfileListActivity;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.GarminSyncWatch;
import stubs.devices.ProfileStore;
import stubs.devices.SigRangefinder;
import stubs.devices.VectronixRangefinder;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles go from the profile list to the connected device, and profiles the device
 * holds come back into the profile list; B11 (device side): an edited profile live-syncs, and the
 * HUD's target card sends targets to / gets targets from the device. Stand-in devices play the
 * devices over Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest extends BluetoothTestBase {
    /**
     * Instance manager over the app's preferences, used by add to store profiles; the list it
     * fills is the static one that LocalProfileManager.getProfiles returns.
     */
    private LocalProfileManager pm;

    @Before
    public void setUp() {
        LocalProfileManager.getProfiles().clear();
        LocalProfileManager.setActiveProfile(null);
        // Building the manager can load saved profiles into the static list, so the list is
        // cleared again afterwards; each test then starts with only the profiles it adds.
        pm = new LocalProfileManager(RuntimeEnvironment.getApplication(), PreferencesManager.getInstance());
        LocalProfileManager.getProfiles().clear();
    }

    /** Opens the profile list and taps its button, which shows with a device connected. */
    private ProfileListActivity press(int button) {
        ProfileListActivity list = start(ProfileListActivity.class, null);
        // Fails here if no device is linked yet, so connect must run before press.
        assertEquals(View.VISIBLE, list.findViewById(button).getVisibility());
        list.findViewById(button).performClick();
        return list;
    }

    /** Pairs the rangefinder from the Devices screen with the PIN it shows, and waits for its link. */
    private void connect(SigRangefinder sig) throws InterruptedException {
        // Both the connected flag and an active device are needed; the flag alone can be set
        // before the device object is filled in.
        BooleanSupplier link = () -> BluetoothLeService.btConnected && BluetoothLeService.activeDevice != null;
        // The screen that pair returns goes to the retry helper with the same link condition that
        // the final wait checks.
        tapAgainIfDropped(pair(sig), sig, link);
        await("the link", link);
    }

    /**
     * Argument order is name, ballistic coefficient, bullet weight, diameter, muzzle velocity,
     * zero range, then the sync mark.
     */
    private GunProfile add(String name, double bc, double bw, double bd, double mv, double zr, boolean sync) {
        GunProfile p = new GunProfile();
        p.pro = name;
        p.bc = bc;
        p.bw = bw;
        p.bd = bd;
        p.mv = mv;
        p.zr = zr;
        p.shouldSync = sync;
        pm.addProfile(p);
        // Only the first profile added becomes active, because setUp cleared the active profile;
        // in the first test "Bolt 308" is active and the later ones are not.
        if (pm.getActive() == null) pm.setActive(p);
        // Saved after each add, so screens started later find every profile.
        pm.saveProfiles();
        return p;
    }

    /** The Sync button sends the active profile and the ones marked for sync to the rangefinder, one slot each. */
    @Test
    public void syncButtonSendsProfilesToTheRangefinder() throws InterruptedException {
        SigRangefinder sig = new SigRangefinder("K8K 0042", "00:11:22:33:44:58", "SG0058");
        // Not marked for sync, yet it is still expected on the device because it is the active
        // profile.
        GunProfile active = add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        add("Bolt 6.5", 0.610, 140, 0.264, 2710, 100, true);
        // Neither active nor marked, so it is the profile left out: three added, two announced and
        // stored.
        add("Not synced", 0.300, 55, 0.224, 3100, 100, false);
        connect(sig);

        press(R.id.ll_sync);
        // The stored list is read only after the device reports the transfer closed, so no profile
        // is missing from it.
        await("the end of the sync", () -> sig.profiles.closed);

        assertEquals(2, sig.profiles.announced);
        assertEquals(2, sig.profiles.stored.size());
        ProfileStore.Gun first = sig.profiles.stored.get(0);
        // Slots start at 1, with the active profile in the first slot.
        assertEquals(1, first.slot);
        assertEquals("Bolt 308", first.name);
        // Each tolerance is half a unit of the last digit given, so device-side rounding still
        // passes.
        assertEquals(0.475, first.bc, 0.0005);
        assertEquals(175, first.weight, 0.5);
        assertEquals(0.308, first.diameter, 0.0005);
        assertEquals(2600, first.velocity, 0.5);
        ProfileStore.Gun second = sig.profiles.stored.get(1);
        assertEquals(2, second.slot);
        assertEquals("Bolt 6.5", second.name);
        assertEquals(2710, second.velocity, 0.5);

        // A new manager over the same preferences and profile manager can see the sync record only
        // if it was saved. The wait covers a record written after the transfer closed.
        DeviceSyncManager sync = new DeviceSyncManager(RuntimeEnvironment.getApplication(), PreferencesManager.getInstance(), pm);
        await("the active profile marked synced", () -> sync.getLastSync(active, sig.name) != null);
    }

    /** Connects the bonded watch from the Devices screen and waits until its link is registered and identified. */
    private void connect(GarminSyncWatch watch) throws InterruptedException {
        // The bond must exist before the Devices screen opens, because the screen lists bonded
        // watches only when it opens.
        watch.bond();
        // The Devices screen lists the bonded watches it finds when it opens, once the Bluetooth service is bound.
        open();
        // The first open only gets the service bound; this waits until the bound service's bonded
        // map holds the watch's address.
        await("the bound service seeing the bond", () -> BluetoothLeService.mBluetoothLeService != null
                && BluetoothLeService.mBluetoothLeService.getBondedDevices() != null
                && BluetoothLeService.mBluetoothLeService.getBondedDevices().containsKey(watch.address));
        // Opened again so that the list is built while the bond is visible and includes the
        // watch's row.
        DeviceListActivity screen = open();
        row(screen, watch.name).findViewById(R.id.ll_active_card).performClick();
        try {
            // Identified means the watch has a handle, the service is ready, and
            // DeviceData.deviceID equals the watch's id.
            await("the watch link", () -> watch.handle >= 0 && BluetoothLeService.activeDevice != null
                    && BluetoothLeService.ready && watch.deviceId.equals(DeviceData.deviceID));
        } catch (AssertionError e) {
            // The bare timeout gives no detail, so the link state and the frames the watch
            // received are appended to show which condition failed.
            throw new AssertionError(e.getMessage() + ": handle " + watch.handle + ", device " + BluetoothLeService.activeDevice
                    + ", ready " + BluetoothLeService.ready + ", id " + DeviceData.deviceID + ", received " + watch.received);
        }
    }

    /** Taps the option with this title in the latest option dialog. */
    private static void chooseOption(String title) {
        option(title).performClick();
        // Lets the work posted by the click run before the caller checks its effect.
        idle();
    }

    private static GunProfile local(String name) {
        // Returns the first profile with that name, or null if none has it; a matching profile
        // that is not a GunProfile would throw on the cast.
        for (Profile p : LocalProfileManager.getProfiles()) if (name.equals(p.pro)) return (GunProfile) p;
        return null;
    }

    /** Send to device, on a watch on the new comms, sends the active profile and the ones marked for sync. */
    @Test
    public void sendToDeviceSendsProfilesToTheWatch() throws InterruptedException {
        GarminSyncWatch watch = new GarminSyncWatch("tactix 8 Solar", "00:11:22:33:44:88", "GW0088", 4);
        add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        // Its zero range of 200 differs from the first profile's 100, so the check on zeroRange
        // shows the value went through rather than a default.
        add("Bolt 6.5", 0.610, 140, 0.264, 2710, 200, true);
        connect(watch);

        ProfileListActivity list = press(R.id.ll_send_to);
        chooseOption(list.getString(R.string.send_overwrite));
        // Waits on the count of stored profiles rather than a closed flag, then checks the
        // announcement and slots.
        await("both profiles stored", () -> watch.profiles.stored.size() == 2);

        assertEquals(2, watch.profiles.announced);
        assertEquals("Bolt 308", watch.profiles.stored.get(0).name);
        assertEquals(1, watch.profiles.stored.get(0).slot);
        ProfileStore.Gun second = watch.profiles.stored.get(1);
        assertEquals("Bolt 6.5", second.name);
        assertEquals(2, second.slot);
        assertEquals(0.610, second.bc, 0.0005);
        assertEquals(140, second.weight, 0.5);
        assertEquals(0.264, second.diameter, 0.0005);
        assertEquals(200, second.zeroRange, 0.5);
    }

    /** Receive from device downloads the watch's profiles; the ones left ticked in the picker are appended to the list. */
    @Test
    public void receiveFromDeviceAppendsTheTickedWatchProfiles() throws InterruptedException {
        GarminSyncWatch watch = new GarminSyncWatch("tactix 8 Pro", "00:11:22:33:44:89", "GW0089", 4);
        watch.held.add(new ProfileStore.Gun("Watch 300", 0.391, GunProfile.DC_G7, 230, 0.308, 1.6, 2750, 100));
        watch.held.add(new ProfileStore.Gun("Watch 223", 0.242, GunProfile.DC_G1, 77, 0.224, 0.99, 2850, 100));
        // A local profile the watch lacks, used to show that appending keeps the existing list.
        add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        connect(watch);

        press(R.id.ll_receive_from);
        // The dialog is recognised by its overwrite button, so any other dialog shown meanwhile is
        // not taken for the picker.
        await("the profile picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.overwrite) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView rows = picker.findViewById(R.id.recyclerViewInsertionPoint);
        // A RecyclerView creates no child rows until it is measured and laid out, so the picker is
        // given a fixed screen-sized frame.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // One row for each profile the watch holds, in the watch's order.
        assertEquals(2, rows.getChildCount());
        View second = rows.getChildAt(1);
        assertEquals("Watch 223", ((TextView) second.findViewById(R.id.tv_proname)).getText().toString());
        // Untick the second profile, then append.
        second.findViewById(R.id.ll_graph_profile).performClick();
        // Append adds the ticked profiles without changing the ones already in the list.
        picker.findViewById(R.id.append).performClick();
        idle();

        GunProfile received = local("Watch 300");
        assertNotNull("the ticked profile is not in the list", received);
        assertEquals(0.391, received.bc, 0.0005);
        assertEquals(GunProfile.DC_G7, received.dc);
        assertEquals(230, received.bw, 0.05);
        assertEquals(2750, received.mv, 0.5);
        // The unticked profile must not have been appended.
        assertEquals(null, local("Watch 223"));
        assertNotNull(local("Bolt 308"));
    }

    /** Overwrite replaces the local profile of the same name in place (same GUID, the watch's values) and adds the others. */
    @Test
    public void receiveWithOverwriteReplacesTheProfileOfTheSameName() throws InterruptedException {
        GarminSyncWatch watch = new GarminSyncWatch("tactix 8 Ti", "00:11:22:33:44:8A", "GW008A", 4);
        watch.held.add(new ProfileStore.Gun("Bolt 308", 0.462, GunProfile.DC_G1, 168, 0.308, 1.2, 2650, 100));
        watch.held.add(new ProfileStore.Gun("Watch 223", 0.242, GunProfile.DC_G1, 77, 0.224, 0.99, 2850, 100));
        GunProfile mine = add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        // The GUID is kept before the transfer so the test can show the profile was replaced in
        // place, not swapped for a new one.
        String guid = mine.guid;
        connect(watch);

        // Opens the list and taps directly, without the visibility check that press makes.
        start(ProfileListActivity.class, null).findViewById(R.id.ll_receive_from).performClick();
        await("the profile picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.overwrite) != null);
        // Overwrite is pressed without unticking anything, so both watch profiles are taken.
        ShadowDialog.getLatestDialog().findViewById(R.id.overwrite).performClick();
        idle();

        // Two, not three: "Bolt 308" is overwritten and "Watch 223" is added.
        assertEquals(2, LocalProfileManager.getProfiles().size());
        GunProfile replaced = local("Bolt 308");
        assertEquals(guid, replaced.guid);
        assertEquals(2650, replaced.mv, 0.5);
        assertEquals(168, replaced.bw, 0.05);
        assertNotNull(local("Watch 223"));
    }

    /** With live sync on, saving the active profile in the editor sends it to the one-profile rangefinder on the way back to the list. */
    @Test
    public void savingTheActiveProfileLiveSyncsIt() throws InterruptedException {
        SigRangefinder sig = new SigRangefinder("K3000BDX 0043", "00:11:22:33:44:59", "SG0059");
        add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        connect(sig);
        // Live sync is turned on through a separate manager over the same shared preferences,
        // after the link is up.
        new DeviceManager(RuntimeEnvironment.getApplication(), PreferencesManager.getInstance()).setLiveSync(true);

        ProfileListActivity list = start(ProfileListActivity.class, null);
        list.findViewById(R.id.iv_profile_edit_active).performClick();
        // Robolectric records the started activity instead of launching it, so the editor is
        // started by hand from the recorded intent.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ProfileEditorActivity.class.getName(), edit.getComponent().getClassName());
        ProfileEditorActivity editor = start(ProfileEditorActivity.class, edit);
        EditText zero = editor.findViewById(R.id.et_profile_zero_range);
        zero.setText("200");
        // setText alone fires no key events, so a key-up is sent as well for listeners that react
        // to typing.
        zero.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        editor.findViewById(R.id.profile_save).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // The result is fed back to the list by hand; the live sync runs while the list handles
        // it.
        shadowOf(list).receiveResult(edit, android.app.Activity.RESULT_OK, null);
        await("the live sync", () -> sig.profiles.closed);

        assertEquals(1, sig.profiles.stored.size());
        assertEquals("Bolt 308", sig.profiles.stored.get(0).name);
        // The edited zero range of 200, not the saved 100, reached the device.
        assertEquals(200, sig.profiles.stored.get(0).zeroRange, 0.5);
    }

    /** On the target card, Transfer to device clears the watch's targets and sends each target with its range. */
    @Test
    public void transferToDeviceSendsTheTargetsToTheWatch() throws InterruptedException {
        GarminSyncWatch watch = new GarminSyncWatch("tactix 8 Quartz", "00:11:22:33:44:8B", "GW008B", 4);
        add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        // commit writes the flag synchronously, so the HUD started later already reads it.
        PreferencesManager.getInstance().editPreferences().putBoolean("KEY_DID_SHOW_MENU_DIALOG", true).commit();
        connect(watch);
        // A leftover target in slot 9 with range 999; the wait below needs it gone, which shows
        // the watch's targets were cleared first.
        watch.targets.put(9, new double[]{999, 0, 0, 0});

        HUDActivity hud = start(HUDActivity.class, null);
        hud.findViewById(R.id.sub_nav_target).performClick();
        idle();
        RecyclerView card = hud.findViewById(R.id.range_card_right_side_holder);
        hud.findViewById(R.id.iv_add_target).performClick();
        // Two taps add two targets; count is checked as at least 2, since the card may already
        // hold targets.
        hud.findViewById(R.id.iv_add_target).performClick();
        idle();
        // Counted before the transfer: the watch must end with exactly this many targets.
        int count = card.getAdapter().getItemCount();
        assertTrue(count >= 2);

        hud.findViewById(R.id.iv_rc_settings).performClick();
        idle();
        chooseOption(hud.getString(R.string.transfer_to_device));
        await("the targets on the watch", () -> watch.targets.size() == count && !watch.targets.containsKey(9));
        // Targets sit in slots 1 to count, and each range (element 0) must exceed the one in the
        // slot before it, so slot 2's range is greater than slot 1's.
        for (int n = 2; n <= count; n++) {
            assertTrue("target " + n + " is not beyond target " + (n - 1), watch.targets.get(n)[0] > watch.targets.get(n - 1)[0]);
        }
    }

    /** On the target card, Download from device replaces the targets with the rangefinder's, in slot order. */
    @Test
    public void downloadFromDeviceBringsTheRangefindersTargets() throws InterruptedException {
        VectronixRangefinder vss = new VectronixRangefinder("VSS 0042", "00:11:22:33:44:5A");
        // Each entry is range, azimuth and inclination; the last lines check the 271 and -3.5 of
        // this one.
        vss.targets[0] = new double[]{350, 271, -3.5};
        vss.targets[1] = new double[]{725, 268, 2.0};
        add("Bolt 308", 0.475, 175, 0.308, 2600, 100, false);
        PreferencesManager.getInstance().editPreferences().putBoolean("KEY_DID_SHOW_MENU_DIALOG", true).commit();
        reconnect(vss, () -> vss.unlocked);

        HUDActivity hud = start(HUDActivity.class, null);
        hud.findViewById(R.id.sub_nav_target).performClick();
        idle();
        hud.findViewById(R.id.iv_rc_settings).performClick();
        idle();
        chooseOption(hud.getString(R.string.download_from_device));
        // The wait ensures the device has received the download request before the card is read.
        await("the download", () -> vss.last(":DT") != null && vss.last(":DT").startsWith(":DT,25,"));
        RecyclerView left = hud.findViewById(R.id.range_card_left_side_holder);
        await("the targets on the card", () -> {
            // Measured and laid out inside the poll because rows appear only as the download
            // arrives; the AT_MOST height lets the list size to its rows.
            left.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            left.layout(0, 0, 1080, 1920);
            return left.getChildCount() >= 2 && range(left.getChildAt(0)) == 350;
        });
        assertEquals(350, range(left.getChildAt(0)), 0.5);
        assertEquals(725, range(left.getChildAt(1)), 0.5);
        // The saved targets keep the bearing and slope the rangefinder measured them at.
        ABSectorSelectorManager sectors = ((ABMobile) RuntimeEnvironment.getApplication()).abSectorSelectorManager;
        GPSTarget near = null;
        // Finds the saved target in the active sector by range within 0.5; if several match, the
        // last one is kept.
        for (GPSTarget t : sectors.load(sectors.getActiveSector().id)) if (Math.abs(t.solution.range - 350) < 0.5) near = t;
        assertNotNull("the downloaded target is not saved", near);
        assertEquals(271, near.environment.azimuth, 0.01);
        assertEquals(-3.5, near.environment.inclination, 0.01);
    }

    private static double range(View row) {
        // Drops every character except digits and dots, so a label such as "350 m" parses as 350.
        // A minus sign is dropped too, and a label with no digits throws NumberFormatException.
        return Double.parseDouble(((TextView) row.findViewById(R.id.rc_range)).getText().toString().replaceAll("[^0-9.]", ""));
    }
}
