/*
 * Declares what a device list hands back to its host: pairing or forgetting a Bluetooth device,
 * opening the missing-device flow, and resolving a device's supported type.
 */
package com.tellelio.appliedballistics.callbacks;

import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.model.ABSupportedDevice;

public interface DevicePairingCallback {
    void pairDevice(BTDevice device);
    void forgetDevice(BTDevice device);
    void launchMissingDevice();

    ABSupportedDevice getDeviceType(BTDevice device);
}
