package com.tellelio.appliedballistics.devices;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.Host;
import com.tellelio.appliedballistics.R;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BluetoothScanningResult;
import com.telradex.common.model.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import stubs.devices.BleDevice;
import stubs.devices.SigRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device tests share: the app with Bluetooth on and no device known, the screens a test
 * opens and the steps it takes on them (list, tap, pair), and the app's Bluetooth thread stopped
 * after each test.
 */
public abstract class BluetoothTestBase {
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** The Bluetooth services the screens were handed, whose thread the test stops. */
    private final List<BluetoothLeService> services = new ArrayList<>();

    @Before
    public void setUpBluetooth() {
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
        BluetoothLeService.prependByte = null;
        // The last test's service is still in the static field: the app's screens would start the
        // Bluetooth thread on it before this test's service is bound.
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
    public void stopBluetooth() throws InterruptedException {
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

    void remember() {
        BluetoothLeService service = BluetoothLeService.mBluetoothLeService;
        if (service != null && !services.contains(service)) services.add(service);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        remember();
        idle();
        return controller.get();
    }

    /** The Devices screen, as the bottom bar opens it. */
    protected DeviceListActivity open() {
        return start(DeviceListActivity.class, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's Bluetooth thread and the main looper run until the condition holds. */
    protected void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, within(20000, condition));
        idle();
    }

    /** Lets the app's Bluetooth thread and the main looper run for up to ms; true once the condition holds. */
    protected boolean within(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            idle();
            remember();
            Thread.sleep(50);
        }
        return true;
    }

    /** The row of the device list that shows this name, as laid out on screen, or null. */
    protected static View row(DeviceListActivity screen, String name) {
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

    /** Opens the Devices screen and checks the advertised device is listed with its family's label; its row. */
    protected View listed(BleDevice device, int family) {
        DeviceListActivity screen = open();
        device.advertise();
        idle();
        View row = row(screen, device.name);
        assertTrue(device.name + " is not listed", row != null);
        assertEquals(screen.getString(family), ((TextView) row.findViewById(R.id.tv_device_type)).getText().toString());
        return row;
    }

    /** Opens the Devices screen, lets the device advertise until it is listed, and taps its row. */
    protected DeviceListActivity tapInList(BleDevice device) throws InterruptedException {
        DeviceListActivity screen = open();
        await(device.name + " listed", () -> {
            device.advertise();
            idle();
            return row(screen, device.name) != null;
        });
        afterBluetoothThreadPolls();
        row(screen, device.name).findViewById(R.id.ll_active_card).performClick();
        return screen;
    }

    /** Connects a device paired before: in the device history, it reconnects on a tap without a PIN. */
    protected DeviceListActivity reconnect(BleDevice device, BooleanSupplier unlocked) throws InterruptedException {
        ((ABMobile) RuntimeEnvironment.getApplication()).bleHistoryManager.addDevice(new BTDevice(device.name, device.address));
        DeviceListActivity screen = tapInList(device);
        await("the link", () -> BluetoothLeService.btConnected && BluetoothLeService.activeDevice != null
                && BluetoothLeService.ready && unlocked.getAsBoolean());
        return screen;
    }

    /**
     * The app's Bluetooth thread polls on its own clock and can close the link that a tap has just
     * opened; a user taps the device again then, and so does this when the tap shows nothing.
     */
    protected void tapAgainIfDropped(DeviceListActivity screen, BleDevice device, BooleanSupplier answered) throws InterruptedException {
        if (within(8000, answered)) return;
        afterBluetoothThreadPolls();
        row(screen, device.name).findViewById(R.id.ll_active_card).performClick();
    }

    /** Waits for the PIN dialog, once the device shows its PIN. */
    protected void awaitPinDialog(IntSupplier shownPin) throws InterruptedException {
        await("the PIN dialog", () -> shownPin.getAsInt() > 0 && pinEntry() != null);
    }

    /** The PIN entry of the PIN dialog that shows, which another dialog may have opened over. */
    private static EditText pinEntry() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.pin_code_entry) != null) return dialog.findViewById(R.id.pin_code_entry);
        }
        return null;
    }

    /** Types the PIN into the PIN dialog. */
    protected static void typePin(int pin) {
        pinEntry().setText(String.valueOf(pin));
        idle();
    }

    /** Taps the listed rangefinder and types the PIN it shows into the PIN dialog. */
    protected DeviceListActivity pair(SigRangefinder sig) throws InterruptedException {
        DeviceListActivity screen = tapInList(sig);
        tapAgainIfDropped(screen, sig, () -> sig.shownPin > 0);
        awaitPinDialog(() -> sig.shownPin);
        typePin(sig.shownPin);
        return screen;
    }

    /** Taps the Devices screen's settings icon and opens the screen it starts. */
    protected GenericDeviceSettings openSettings(DeviceListActivity devices) {
        devices.findViewById(R.id.iv_device_setting).performClick();
        Intent next = shadowOf(devices).getNextStartedActivity();
        assertEquals(GenericDeviceSettings.class.getName(), next.getComponent().getClassName());
        return start(GenericDeviceSettings.class, next);
    }

    /** The row of the open option dialog with this title. */
    protected static View option(String title) {
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.multi_option_holder);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView label = options.getChildAt(i).findViewById(R.id.optionTitle);
            if (label != null && title.contentEquals(label.getText())) return options.getChildAt(i);
        }
        throw new AssertionError("no option " + title);
    }

    /** Checks the environment the solver loads from the device's readings. */
    protected static void assertEnvironment(double temperature, double pressure, double humidity, double windspeed, double windspeed2, double winddirection) {
        Environment environment = new Environment();
        environment.loadDeviceData();
        assertEquals(temperature, environment.temperature, 0.01);
        assertEquals(pressure, environment.pressure, 0.01);
        assertEquals(humidity, environment.humidity, 0.01);
        assertEquals(windspeed, environment.windspeed, 0.01);
        assertEquals(windspeed2, environment.windspeed2, 0.01);
        assertEquals(winddirection, environment.winddirection, 0.01);
    }

    static boolean inHistory(String address) {
        for (BTDevice device : BLEHistoryManager.getDevices()) if (address.equals(device.address)) return true;
        return false;
    }

    /**
     * Waits until the app's Bluetooth thread has just polled: a tap while it is about to wake can
     * have the thread start a second connection before the tapped one starts, losing the pairing.
     */
    protected static void afterBluetoothThreadPolls() {
        Thread ble = BluetoothLeService.bleThread;
        if (ble == null) return;
        long end = System.currentTimeMillis() + 1200;
        while (ble.getState() == Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.onSpinWait();
        while (ble.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.onSpinWait();
    }
}
