/*
 * Subclasses decide whether a given BTDevice counts as a compatible device.
 */
package com.telradex.common.bluetooth;

public abstract class ABSupportedDeviceManager {
    public abstract boolean isCompatableDevice(BTDevice btDevice);
}
