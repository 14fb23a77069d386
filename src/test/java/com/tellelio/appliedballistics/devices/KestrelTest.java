package com.tellelio.appliedballistics.devices;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellelio.appliedballistics.Host;
import com.tellelio.appliedballistics.R;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelType;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.devices.KestrelMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: a Kestrel on the Devices screen, through the framing stand-in library. */
@RunWith(RobolectricTestRunner.class)
public class KestrelTest {
    private final KestrelMeter kestrel = new KestrelMeter("KESTREL 2431897", "00:11:22:33:44:88", 0x0a, "1.25");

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
        DeviceData.deviceID = DeviceData.DEFAULT_DEVICE_ID;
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
        // starts its own. A service connection still queued restarts the thread, so stop it until
        // none runs.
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

    private static boolean inHistory(String address) {
        for (BTDevice device : BLEHistoryManager.getDevices()) if (address.equals(device.address)) return true;
        return false;
    }

    /** D4: the listed Kestrel, tapped, connects without a PIN, and its streamed wind and weather reach the environment. */
    @Test
    public void d4KestrelStreamsWindAndWeather() throws InterruptedException {
        kestrel.wind(6.5, 8.0, 90);
        kestrel.weather(72.4, 28.85, 41.0);

        DeviceListActivity screen = open();
        kestrel.advertise();
        idle();
        View row = row(screen, kestrel.name);
        assertTrue("the Kestrel is not listed", row != null);
        assertEquals(screen.getString(R.string.kestrel_weathermeter), ((TextView) row.findViewById(R.id.tv_device_type)).getText().toString());

        row.findViewById(R.id.ll_active_card).performClick();
        await("the Kestrel's stream", () -> kestrel.streaming && DeviceData.ws1 == 6.5 && DeviceData.temp == 72.4);
        assertTrue("the Kestrel is not in the history", inHistory(kestrel.address));
        assertEquals(ABKestrelType.KESTREL5700AL, ((ABKestrelDevice) BluetoothLeService.activeDevice).type());
        assertEquals(8.0, DeviceData.ws2, 0.01);
        assertEquals(90, DeviceData.wd, 0.01);
        assertEquals(28.85, DeviceData.pressure, 0.01);
        assertEquals(41.0, DeviceData.humidity, 0.01);

        // A new reading while streaming reaches the environment the solver loads.
        kestrel.wind(4.0, 5.5, 315);
        kestrel.weather(65.0, 29.10, 55.0);
        idle();
        Environment environment = new Environment();
        environment.loadDeviceData();
        assertEquals(4.0, environment.windspeed, 0.01);
        assertEquals(5.5, environment.windspeed2, 0.01);
        assertEquals(315, environment.winddirection, 0.01);
        assertEquals(65.0, environment.temperature, 0.01);
        assertEquals(29.10, environment.pressure, 0.01);
        assertEquals(55.0, environment.humidity, 0.01);
    }
}
