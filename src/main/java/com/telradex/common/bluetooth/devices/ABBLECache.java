/*
 * Keeps a scanned BTDevice with its ScanResult, so ABDeviceRegistry can redo matching by name.
 */
package com.telradex.common.bluetooth.devices;

import android.bluetooth.le.ScanResult;

import com.telradex.common.bluetooth.BTDevice;

public class ABBLECache {
	public BTDevice device;
	public ScanResult scanResult;
	
	public ABBLECache (BTDevice device, ScanResult scanResult) {
		this.device = device;
		this.scanResult = scanResult;
	}
	
}
