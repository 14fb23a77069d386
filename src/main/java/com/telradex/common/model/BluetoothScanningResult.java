package com.telradex.common.model;

import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the current Bluetooth LE scan, shared by the scanning activity and the device screens.
 */
public class BluetoothScanningResult {
    public static List<BTDevice> devices = new ArrayList<>();
    public static boolean scanning = false;
}
