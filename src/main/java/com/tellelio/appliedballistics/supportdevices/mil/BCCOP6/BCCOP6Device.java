/*
 * Defines the BCCOP6 device variant of ABSupportedDevice. Its constructors forward unchanged to
 * the parent constructors. getUnlockCode uses the same serial-number mixing loop as the other
 * device classes, with its own constants. handleConnected runs the parent's connect handling and
 * then sets the shared Preferences.solver_level to 4. getUnlockWaitTime returns a fixed 750.
 */
package com.tellelio.appliedballistics.supportdevices.mil.BCCOP6;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;

import java.util.Map;

public class BCCOP6Device extends ABSupportedDevice {
    public BCCOP6Device(Integer deviceIndex, String deviceName, String deviceType, Map<Integer, String> gunProfileNames, Map<Integer, String> bulletProfileNames, Map<Integer, String> bc1lutNames, Map<Integer, String> bc2lutNames, Map<Integer, String> mvlutNames, Map<Integer, String> tlutNames, Map<Integer, String> tempLutNames, Map<Integer, String> rifleProfileNames) {
        super(deviceIndex, deviceName, deviceType, gunProfileNames, bulletProfileNames, bc1lutNames, bc2lutNames, mvlutNames, tlutNames, tempLutNames, rifleProfileNames);
    }

    public BCCOP6Device(Integer deviceIndex, String deviceName, String deviceType, String groupName) {
        super(deviceIndex, deviceName, deviceType, groupName);
    }

    public BCCOP6Device(Integer deviceIndex, String deviceName, String deviceType, String groupName, int gattAttributes) {
        super(deviceIndex, deviceName, deviceType, groupName, gattAttributes);
    }

    public BCCOP6Device(Integer deviceIndex, String deviceName, String deviceType, String groupName, int gattAttributes, ABSupportedDevice.deviceBrandList brand) {
        super(deviceIndex, deviceName, deviceType, groupName, gattAttributes, brand);
    }

    public BCCOP6Device(Integer deviceIndex, String deviceName, String deviceType, String groupName, int gattAttributes, ABSupportedDevice.deviceBrandList brand, GattAttributesBase attributes) {
        super(deviceIndex, deviceName, deviceType, groupName, gattAttributes, brand, attributes);
    }

    @Override
    public void sendSettings() {

    }

    @Override
    public int getUnlockCode(String serialNumber) {
        // These constants make this device's codes differ from those of classes that run the same
        // loop with other values.
        int multiplier = 21;
        int iterator = 14;
        int jitter = 5;
        int prime = 365;

        int md5 = 0;
        byte[] sensorBytes = serialNumber.getBytes();

        // Each step sets md5 to md5 + (byte + md5 + (md5 % 14) * 21 + 5) * 365, and int overflow
        // wraps. For serial "A" (byte 65): (65 + 0 + 0 + 5) * 365 = 25550. The loop counts
        // characters but indexes the byte array from getBytes.
        for(int i = 0; i<serialNumber.length(); i++) {
            md5 += (sensorBytes[i] + md5 + ((md5 % iterator) * multiplier) + jitter) * prime;
        }
        // For "A": 25550 * 3 = 76650, which is returned as is because it is positive.
        md5*=3;
        if(md5<0) {
            md5*=-1;
        }

        return md5;
    }

    @Override
    public void handleConnected() {
        super.handleConnected();

        // This runs after super.handleConnected, so it overrides any solver_level the parent sets;
        // the value is static and shared across the app.
        Preferences.solver_level = 4;
    }

    @Override
    public int getUnlockWaitTime() {
        return 750;
    }
}
