package com.tellelio.appliedballistics.devices;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellelio.appliedballistics.Host;
import com.tellelio.appliedballistics.R;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordRX;
import com.telradex.common.model.BluetoothScanningResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.devices.LeicaRangefinder;
import stubs.devices.SordRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D3/D4 for the Leica and SORD rangefinder families: listed, connected, measurements into DeviceData. */
@RunWith(RobolectricTestRunner.class)
public class RangefinderFamiliesTest {
    private final LeicaRangefinder leica = new LeicaRangefinder("GEOVID 3000 0815", "00:11:22:33:44:A1");
    private final SordRangefinder sord = new SordRangefinder("LAB10 2041", "00:11:22:33:44:A2");

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BLEHistoryManager.getDevices().clear();
        BluetoothScanningResult.devices.clear();
        BluetoothLeService.rangefinderName = "";
        BluetoothLeService.rangefinderAddress = "";
        BluetoothLeService.activeDevice = null;
        BluetoothLeService.activeBTDevice = null;
        BluetoothLeService.btConnected = false;
        BluetoothLeService.isPairing = false;
        BluetoothLeService.messageQueue.clear();
        BluetoothLeService.mBluetoothLeService = null;
        DeviceData.deviceID = DeviceData.DEFAULT_DEVICE_ID;
        DeviceData.rng = DeviceData.inc = DeviceData.az = 0;
        DeviceData.ws1 = DeviceData.wd = 0;
        DeviceData.temp = 59.0;
        DeviceData.pressure = 29.92;
        ABSordRX.data_dump_received = false;
        DeviceData.lrf_mode = 0;
        Host.bindLocalServices();
    }

    @After
    public void tearDown() throws InterruptedException {
        for (ActivityController<?> controller : screens) {
            try {
                controller.pause().stop().destroy();
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
        // Stop the app's Bluetooth thread before the next test's service starts its own.
        BluetoothLeService.rangefinderAddress = "";
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (BluetoothLeService.mBluetoothLeService != null) BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
            for (BluetoothLeService service : services) service.bleThreadEnabled = false;
            Thread ble = BluetoothLeService.bleThread;
            if (ble == null || !ble.isAlive()) break;
            ble.join(50);
        }
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<BluetoothLeService> services = new ArrayList<>();

    private void remember() {
        BluetoothLeService service = BluetoothLeService.mBluetoothLeService;
        if (service != null && !services.contains(service)) services.add(service);
    }

    private DeviceListActivity open() {
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        screens.add(controller);
        DeviceListActivity screen = controller.get();
        idle();
        remember();
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            remember();
            Thread.sleep(50);
        }
        idle();
    }

    /** The listed row for the name, laid out as on screen, or null. */
    private static View row(DeviceListActivity screen, String name) {
        ViewGroup list = screen.findViewById(R.id.recyclerViewInsertionPoint);
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (label != null && name.contentEquals(label.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean inHistory(String address) {
        for (BTDevice device : BLEHistoryManager.getDevices()) if (address.equals(device.address)) return true;
        return false;
    }

    /** Opens the Devices screen, checks the advertised device is listed as a rangefinder, and taps it. */
    private DeviceListActivity tap(String name, Runnable advertise) {
        DeviceListActivity screen = open();
        advertise.run();
        idle();
        View row = row(screen, name);
        assertTrue(name + " is not listed", row != null);
        assertEquals(screen.getString(R.string.device_type_rangefinder), ((TextView) row.findViewById(R.id.tv_device_type)).getText().toString());
        DevicesTest.afterBluetoothThreadPolls();
        row.findViewById(R.id.ll_active_card).performClick();
        return screen;
    }

    /** D3/D4 Leica: pairs with the PIN it shows; its shot and its weather reach the fields the HUD reads. */
    @Test
    public void leicaPairsAndSendsRangeAnglesAndWeather() throws InterruptedException {
        tap(leica.name, leica::advertise);
        await("the PIN dialog", () -> leica.shownPin > 0 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pin_code_entry) != null);
        assertTrue("the registry did not pick the Leica handler", BluetoothLeService.activeDevice instanceof ABLeicaDevice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_code_entry)).setText(String.valueOf(leica.shownPin));
        idle();
        assertTrue("the paired Leica is not in the history", inHistory(leica.address));
        // The data dump the connection asks for brings the device's settings back and the app answers with its own.
        await("the app's settings", () -> leica.last(":BS") != null);

        leica.range(745.0, -4.5, 118.0);
        idle();
        assertEquals(745.0, DeviceData.rng, 0.01);
        assertEquals(-4.5, DeviceData.inc, 0.01);
        assertEquals(118.0, DeviceData.az, 0.01);

        leica.weather(71.5, 28.75, 8.0, 270);
        idle();
        assertEquals(71.5, DeviceData.temp, 0.01);
        assertEquals(28.75, DeviceData.pressure, 0.01);
        assertEquals(8.0, DeviceData.ws1, 0.01);
        assertEquals(9.0, DeviceData.wd, 0.01); // 270 degrees is 9 o'clock
    }

    /** D3 SORD: a model without a PIN connects on a tap, unlocks and dumps; its shot and inclination reach DeviceData. */
    @Test
    public void sordConnectsAndSendsRangeAndInclination() throws InterruptedException {
        tap(sord.name, sord::advertise);
        await("the data dump", () -> sord.unlocked && sord.last(":DD") != null && ABSordRX.data_dump_received);
        assertTrue("the registry did not pick the SORD handler", BluetoothLeService.activeDevice instanceof ABSordDevice);
        assertTrue("the SORD is not in the history", inHistory(sord.address));
        // The dump's settings end with the LRF mode and gun option, which the app writes back with its profile sync.
        assertEquals(sord.settings.split(",")[7], String.valueOf(DeviceData.lrf_mode));

        sord.range(915.0, 3.5);
        idle();
        assertEquals(915.0, DeviceData.rng, 0.01);
        assertEquals(3.5, DeviceData.inc, 0.01);
    }
}
