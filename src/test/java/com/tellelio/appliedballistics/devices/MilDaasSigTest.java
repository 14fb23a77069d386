package com.tellelio.appliedballistics.devices;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.devices.daas.ABDaasDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.DaasDisplay;
import stubs.devices.MilRangefinder;
import stubs.devices.SigRangefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 8: MIL and DAAS rangefinder data into the HUD's fields, Sig weather into the environment. */
@RunWith(RobolectricTestRunner.class)
public class MilDaasSigTest extends BluetoothTestBase {

    /** MIL: the tapped rangefinder is unlocked, answers the app's sensor request, and its range lands beside its angles. */
    @Test
    public void milRangefinderSendsRangeAndAngles() throws InterruptedException {
        MilRangefinder mil = new MilRangefinder("LRF 3000 0042", "00:11:22:33:44:A1");
        mil.sensors = new double[]{68.0, 29.5, 40.0, -2.5, 181.0, 6.0, 90.0};
        tapInList(mil);
        await("the sensor reply", () -> mil.unlocked && mil.last(":GO") != null && DeviceData.az == 181.0);
        assertEquals(ABMilType.PAL, ((ABMilDevice) BluetoothLeService.activeDevice).type());
        assertEquals(-2.5, DeviceData.inc, 0.01);
        assertEquals(68.0, DeviceData.temp, 0.01);

        mil.range(745.0);
        await("the range", () -> DeviceData.rng == 745.0);
    }

    /** DAAS: the tapped display is unlocked and its ranged target's range and angles reach the HUD's fields. */
    @Test
    public void daasSendsRangeAndAngles() throws InterruptedException {
        DaasDisplay daas = new DaasDisplay("DAAS 0008", "00:11:22:33:44:A2");
        tapInList(daas);
        await("the display link", () -> BluetoothLeService.ready && daas.unlocked);
        assertTrue(BluetoothLeService.activeDevice instanceof ABDaasDevice);

        daas.range(512.0, 3.5, 92.0);
        await("the range", () -> DeviceData.rng == 512.0);
        assertEquals(3.5, DeviceData.inc, 0.01);
        assertEquals(92.0, DeviceData.az, 0.01);
    }

    /** Sig: a paired Elite rangefinder's weather and wind reach the environment the solver loads. */
    @Test
    public void sigEliteSendsWeatherAndWind() throws InterruptedException {
        SigRangefinder sig = new SigRangefinder("K10K 0042", "00:11:22:33:44:A3", "SG00A3");
        pair(sig);

        sig.weather(71.5, 28.75, 33.0, 7.0, 270.0);
        idle();
        assertEnvironment(71.5, 28.75, 33.0, 7.0, 7.0, 270.0);
    }
}
