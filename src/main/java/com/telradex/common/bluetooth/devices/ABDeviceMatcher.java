/*
 * Single rule deciding whether a scanned device and its scan result qualify.
 */
package com.telradex.common.bluetooth.devices;

import android.bluetooth.le.ScanResult;

import com.telradex.common.bluetooth.BTDevice;

public interface ABDeviceMatcher {
	boolean matches(BTDevice device, ScanResult scanResult);
}
