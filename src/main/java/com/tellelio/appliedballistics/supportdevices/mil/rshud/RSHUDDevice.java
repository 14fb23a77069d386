/*
 * Describes another supported device on top of ABSupportedDevice. The constructors only forward to
 * the base class. getUnlockCode derives an int code from the serial number with its own constants.
 * handleConnected chains to the base handling and then sets the shared solver level. sendSettings
 * is empty, and the unlock wait time is fixed.
 */
package com.tellelio.appliedballistics.supportdevices.mil.rshud;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;

import java.util.Map;

public class RSHUDDevice extends ABSupportedDevice {

    /**
     * Every constructor passes its arguments straight to the matching ABSupportedDevice
     * constructor; no state is added here.
     */
    public RSHUDDevice(Integer deviceId, String deviceName, String serialNumber, String description)
    {
        super(deviceId, deviceName, serialNumber, description);
    }
    public RSHUDDevice(Integer deviceId, String deviceName, String serialNumber, String description, int capabilities)
    {
        super(deviceId, deviceName, serialNumber, description, capabilities);
    }
    public RSHUDDevice(Integer deviceId, String deviceName, String serialNumber, String description, int capabilities, deviceBrandList brand)
    {
        super(deviceId, deviceName, serialNumber, description, capabilities, brand);
    }
    public RSHUDDevice(Integer deviceId, String deviceName, String serialNumber, String description, int capabilities, deviceBrandList brand, GattAttributesBase gattAttribs)
    {
        super(deviceId, deviceName, serialNumber,  description, capabilities, brand, gattAttribs);
    }

    public RSHUDDevice(Integer deviceId, String deviceName, String serialNumber, Map<Integer, String> measurement_units, Map<Integer, String> rosetypes, Map<Integer, String> rifleSettings, Map<Integer, String> settingsBarometricTempFormat, final Map<Integer, String> ssiDataFormats, final Map<Integer, String> sensorCalibrationValues, final Map<Integer, String> sensorSampleTimes, final Map<Integer, String> sensorVginValues) {
        super(deviceId, deviceName, serialNumber, measurement_units, rosetypes, rifleSettings, settingsBarometricTempFormat, ssiDataFormats, sensorCalibrationValues, sensorSampleTimes, sensorVginValues);
    }

    /**
     * The running total grows by (byte + total + (total % 34) * 11 + 7) * 570 for each character.
     * It is then tripled, and a negative result is negated. Int overflow wraps silently. An empty
     * serial returns 0. Example "AB": 'A' (65) gives (65+0+0+7)*570 = 41040. 41040 % 34 is 2, so
     * 'B' (66) adds (66+41040+22+7)*570 = 23446950. That makes 23487990, and tripling returns
     * 70463970.
     */
    @Override
    public int getUnlockCode(String serialNumber) {
        int val = 0;
        byte[] bval = serialNumber.getBytes();
        for (int i = 0; i < serialNumber.length(); i++)
            val += ((bval[i] + val + (val % 34 * 11) + 7) * 570);
        val *= 3;
        if (val < 0)
            return val * -1;
        return val;
    }

    /**
     * The solver level is a static preference shared by the whole app. Writing it after
     * super.handleConnected means each connection resets it, regardless of what was set before.
     */
    @Override
    public void handleConnected() {
        super.handleConnected();
        //Auto-Set to Level 4.
        Preferences.solver_level = 4;
    }

    /**
     * With no super call, no settings are sent on this device's behalf; the wait time below
     * matches the other device classes here.
     */
    @Override
    public void sendSettings() {}
    @Override
    public int getUnlockWaitTime()	{return 750;}
}
