package com.tellelio.appliedballistics.devices;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.managers.DeviceManager;
import com.telradex.common.firmware.FirmwareUpdater;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.devices.CalypsoWindMeter;
import stubs.devices.SigRangefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Devices screen with stand-in Bluetooth devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends BluetoothTestBase {
    private final CalypsoWindMeter calypso = new CalypsoWindMeter("WDOT 7781", "00:11:22:33:44:77", "1.010");
    private final SigRangefinder sig = new SigRangefinder("K3000BDX 0042", "00:11:22:33:44:55", "SG0042");

    private static void choose(PopupMenu popup, String title) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(item.getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** A device's advertisement puts it in the Devices screen's list, labelled by its family. */
    @Test
    public void scanningListsTheDevices() {
        listed(sig, R.string.device_type_rangefinder);
    }

    /** Taps the listed rangefinder and types the PIN it shows into the PIN dialog. */
    private DeviceListActivity pair() throws InterruptedException {
        DeviceListActivity screen = tapInList(sig);
        awaitPinDialog(() -> sig.shownPin);
        assertTrue(sig.received.toString(), sig.last(":DU") != null && sig.last(":DD") != null);
        typePin(sig.shownPin);
        return screen;
    }

    /** Tapping a listed device connects, the PIN the device shows pairs it into the history; remove, then forget. */
    @Test
    public void pairConnectForgetAndRemove() throws InterruptedException {
        DeviceListActivity screen = pair();
        assertTrue("the paired device is not in the history", inHistory(sig.address));
        assertEquals(sig.name, BluetoothLeService.rangefinderName);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_active_device).getVisibility());

        screen.findViewById(R.id.iv_options_active).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Remove");
        idle();
        assertEquals("", BluetoothLeService.rangefinderName);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_active_device).getVisibility());

        // Connecting stopped the scan; the screen opened again scans again.
        screen = open();
        sig.advertise();
        idle();
        row(screen, sig.name).findViewById(R.id.iv_forget_device).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Forget");
        assertTrue("the forgotten device is still in the history", !inHistory(sig.address));
    }

    /** The rangefinder's ballistics dump sets range, azimuth and inclination. */
    @Test
    public void ballisticsDumpSetsRangeAndAngles() throws InterruptedException {
        pair();
        sig.range(612.0, -3.5, 271.0);
        idle();
        assertEquals(612.0, DeviceData.rng, 0.01);
        assertEquals(-3.5, DeviceData.inc, 0.01);
        assertEquals(271.0, DeviceData.az, 0.01);
    }

    /** Taps the listed Calypso, which connects without a PIN, and waits for its link. */
    private DeviceListActivity connectCalypso() throws InterruptedException {
        DeviceListActivity screen = tapInList(calypso);
        await("the Calypso link", () -> BluetoothLeService.ready && calypso.last(":DD") != null);
        assertTrue("the Calypso was not unlocked", calypso.unlocked);
        return screen;
    }

    /** The Calypso's wind readings reach the wind the solver reads. */
    @Test
    public void calypsoSendsWind() throws InterruptedException {
        connectCalypso();
        assertTrue(inHistory(calypso.address));
        calypso.wind(7.5, 9.0, 270);
        idle();
        assertEquals(7.5, DeviceData.ws1, 0.01);
        assertEquals(9.0, DeviceData.ws2, 0.01);
        assertEquals(270, DeviceData.wd, 0.01);
    }

    /** An old firmware version in the device's reply offers the update, which runs to its end on the device's bootloader. */
    @Test
    public void oldFirmwareIsUpdated() throws Exception {
        GenericDeviceSettings settings = openSettings(connectCalypso());
        await("the firmware version reply", () -> settings.findViewById(R.id.ll_fw_update).getVisibility() == View.VISIBLE);
        assertEquals("1.010", DeviceData.device_fw_version);

        settings.findViewById(R.id.ll_fw_update).performClick();
        idle();
        assertTrue("the device was not sent to its bootloader", calypso.inBootloader);
        Intent updater = shadowOf(settings).getNextStartedActivity();
        assertEquals(FirmwareUpdater.class.getName(), updater.getComponent().getClassName());

        FirmwareUpdater screen2 = start(FirmwareUpdater.class, updater);
        calypso.advertise();
        await("the update's end", () -> ShadowAlertDialog.getLatestAlertDialog() != null && screen2.getString(
                com.telradex.common.R.string.firmware_complete_title).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertArrayEquals(screen2.getAssets().open(DeviceManager.CALYPSO_FW_NAME).readAllBytes(), calypso.bootloader.image());
    }

    /** Handlers only: a Garmin watch's and a Tactix 8's sensor frames land in the DeviceData fields the app reads. */
    @Test
    public void watchSensorFramesReachDeviceData() {
        BluetoothLeService.rangefinderName = "tactix Delta";
        ABMobile.garminRxHandler.handleRX(BluetoothLeService.appendCheckSum(":GS,68.0,29.5,40,2.0,181,6.0,90").getBytes());
        assertEquals(68.0, DeviceData.temp, 0.01);
        assertEquals(181, DeviceData.az, 0.01);
        assertEquals(6.0, DeviceData.ws1, 0.01);
        assertEquals(90, DeviceData.wd, 0.01);
        // two frames in one packet: the second is read too
        ABMobile.garminRxHandler.handleRX((BluetoothLeService.appendCheckSum(":GS,60.0,29.5,40,2.0,100,6.0,90")
                + BluetoothLeService.appendCheckSum(":GS,61.0,29.5,40,2.0,120,6.0,90")).getBytes());
        assertEquals(120, DeviceData.az, 0.01);

        BluetoothLeService.rangefinderName = "tactix 8 Solar";
        ABMobile.tactix8Rx.handleRX(BluetoothLeService.appendCheckSum(":GS,55.0,29.9,35,1.0,220,4.0,45").getBytes());
        assertEquals(55.0, DeviceData.temp, 0.01);
        assertEquals(220, DeviceData.az, 0.01);
        assertEquals(4.0, DeviceData.ws2, 0.01);
        assertEquals(45, DeviceData.wd, 0.01);
    }
}
