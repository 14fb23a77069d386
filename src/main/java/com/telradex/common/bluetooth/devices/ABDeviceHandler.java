/*
 * Contract for one device family: isCompatible claims a scanned device, and the handler then
 * supplies its GATT attributes, type and pairing behaviour.
 */
package com.telradex.common.bluetooth.devices;

import android.bluetooth.le.ScanResult;

import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;

public interface ABDeviceHandler {

    boolean isCompatible(BTDevice device, ScanResult scanResult);

    GattAttributesBase getGattAttributes();

    ABSupportedDevice getType();

    boolean requiresPinCode();

    boolean useCustomPairing();

    void pairDevice();
}
