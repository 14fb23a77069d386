package com.tellelio.appliedballistics.devices;

import com.tellelio.appliedballistics.R;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.KestrelMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Kestrel on the Devices screen, through the framing stand-in library. */
@RunWith(RobolectricTestRunner.class)
public class KestrelTest extends BluetoothTestBase {
    private final KestrelMeter kestrel = new KestrelMeter("KESTREL 2431897", "00:11:22:33:44:88", 0x0a, "1.25");

    /** The listed Kestrel, tapped, connects without a PIN, and its streamed wind and weather reach the environment. */
    @Test
    public void kestrelStreamsWindAndWeather() throws InterruptedException {
        kestrel.wind(6.5, 8.0, 90);
        kestrel.weather(72.4, 28.85, 41.0);

        listed(kestrel, R.string.kestrel_weathermeter).findViewById(R.id.ll_active_card).performClick();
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
        assertEnvironment(65.0, 29.10, 55.0, 4.0, 5.5, 315);
    }
}
