package com.telradex.common.bluetooth;

/**
 * Recognises a device family by its advertised name and derives that family's unlock code.
 * createUnlockCode asks each entry of BluetoothLeService.devicesFilters in turn.
 */
public interface DeviceFilter {

    boolean isDeviceType(String deviceName);

    int getUnlockCode(String deviceName);
}
