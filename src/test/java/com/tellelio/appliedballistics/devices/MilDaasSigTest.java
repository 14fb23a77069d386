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
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.daas.ABDaasDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilType;
import com.telradex.common.model.BluetoothScanningResult;
import com.telradex.common.model.Environment;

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

import stubs.devices.DaasDisplay;
import stubs.devices.MilRangefinder;
import stubs.devices.SigRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: MIL and DAAS rangefinder data into the HUD's fields, Sig weather into the environment. */
@RunWith(RobolectricTestRunner.class)
public class MilDaasSigTest {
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
        DeviceData.ws1 = DeviceData.ws2 = DeviceData.wd = 0;
        DeviceData.temp = 59.0;
        DeviceData.pressure = 29.92;
        DeviceData.humidity = 50.0;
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
        // The app's Bluetooth thread outlives the test: stop it before the next test's service
        // starts its own.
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
    /** The Bluetooth services the screens were handed, whose thread the test stops. */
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

    /** Lets the app's Bluetooth thread and the main looper run until the condition holds. */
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

    /** Lists the advertising device on the Devices screen and taps its row. */
    private void tap(DeviceListActivity screen, Runnable advertise, String name) throws InterruptedException {
        await(name + " listed", () -> {
            advertise.run();
            idle();
            return row(screen, name) != null;
        });
        DevicesTest.afterBluetoothThreadPolls();
        row(screen, name).findViewById(R.id.ll_active_card).performClick();
    }

    /** D3 (MIL): the tapped rangefinder is unlocked, answers the app's sensor request, and its range lands beside its angles. */
    @Test
    public void d3MilRangefinderSendsRangeAndAngles() throws InterruptedException {
        MilRangefinder mil = new MilRangefinder("LRF 3000 0042", "00:11:22:33:44:A1");
        mil.sensors = new double[]{68.0, 29.5, 40.0, -2.5, 181.0, 6.0, 90.0};
        DeviceListActivity screen = open();
        tap(screen, mil::advertise, mil.name);
        await("the sensor reply", () -> mil.unlocked && mil.last(":GO") != null && DeviceData.az == 181.0);
        assertEquals(ABMilType.PAL, ((ABMilDevice) BluetoothLeService.activeDevice).type());
        assertEquals(-2.5, DeviceData.inc, 0.01);
        assertEquals(68.0, DeviceData.temp, 0.01);

        mil.range(745.0);
        await("the range", () -> DeviceData.rng == 745.0);
    }

    /** D3 (DAAS): the tapped display is unlocked and its ranged target's range and angles reach the HUD's fields. */
    @Test
    public void d3DaasSendsRangeAndAngles() throws InterruptedException {
        DaasDisplay daas = new DaasDisplay("DAAS 0008", "00:11:22:33:44:A2");
        DeviceListActivity screen = open();
        tap(screen, daas::advertise, daas.name);
        await("the display link", () -> BluetoothLeService.ready && daas.unlocked);
        assertTrue(BluetoothLeService.activeDevice instanceof ABDaasDevice);

        daas.range(512.0, 3.5, 92.0);
        await("the range", () -> DeviceData.rng == 512.0);
        assertEquals(3.5, DeviceData.inc, 0.01);
        assertEquals(92.0, DeviceData.az, 0.01);
    }

    /** D4 (Sig): a paired Elite rangefinder's weather and wind reach the environment the solver loads. */
    @Test
    public void d4SigEliteSendsWeatherAndWind() throws InterruptedException {
        SigRangefinder sig = new SigRangefinder("K10K 0042", "00:11:22:33:44:A3", "SG00A3");
        DeviceListActivity screen = open();
        tap(screen, sig::advertise, sig.name);
        await("the PIN dialog", () -> sig.shownPin > 0 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pin_code_entry) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_code_entry)).setText(String.valueOf(sig.shownPin));
        idle();

        sig.weather(71.5, 28.75, 33.0, 7.0, 270.0);
        idle();
        Environment environment = new Environment();
        environment.loadDeviceData();
        assertEquals(71.5, environment.temperature, 0.01);
        assertEquals(28.75, environment.pressure, 0.01);
        assertEquals(33.0, environment.humidity, 0.01);
        assertEquals(7.0, environment.windspeed, 0.01);
        assertEquals(7.0, environment.windspeed2, 0.01);
        assertEquals(270.0, environment.winddirection, 0.01);
    }
}
