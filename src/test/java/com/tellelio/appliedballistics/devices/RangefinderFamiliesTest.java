package com.tellelio.appliedballistics.devices;

import android.view.View;

import com.tellelio.appliedballistics.R;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordRX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.BleDevice;
import stubs.devices.LeicaRangefinder;
import stubs.devices.SordRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** D3/D4 for the Leica and SORD rangefinder families: listed, connected, measurements into DeviceData. */
@RunWith(RobolectricTestRunner.class)
public class RangefinderFamiliesTest extends BluetoothTestBase {
    private final LeicaRangefinder leica = new LeicaRangefinder("GEOVID 3000 0815", "00:11:22:33:44:A1");
    private final SordRangefinder sord = new SordRangefinder("LAB10 2041", "00:11:22:33:44:A2");

    @Before
    public void setUp() {
        ABSordRX.data_dump_received = false;
        DeviceData.lrf_mode = 0;
    }

    /** Opens the Devices screen, checks the advertised device is listed as a rangefinder, and taps it. */
    private void tap(BleDevice device) {
        View row = listed(device, R.string.device_type_rangefinder);
        afterBluetoothThreadPolls();
        row.findViewById(R.id.ll_active_card).performClick();
    }

    /** Leica: pairs with the PIN it shows; its shot and its weather reach the fields the HUD reads. */
    @Test
    public void leicaPairsAndSendsRangeAnglesAndWeather() throws InterruptedException {
        tap(leica);
        awaitPinDialog(() -> leica.shownPin);
        assertTrue("the registry did not pick the Leica handler", BluetoothLeService.activeDevice instanceof ABLeicaDevice);
        typePin(leica.shownPin);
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

    /** SORD: a model without a PIN connects on a tap, unlocks and dumps; its shot and inclination reach DeviceData. */
    @Test
    public void sordConnectsAndSendsRangeAndInclination() throws InterruptedException {
        tap(sord);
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
