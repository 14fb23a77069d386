/*
 * Device type that forwards construction to ABSupportedDevice and overrides four hooks.
 * getUnlockCode folds a device name's bytes into an int with the same constants as E3EOSDevice,
 * and getUnlockWaitTime returns a fixed pause. handleConnected runs base handling first and then
 * sets the shared Preferences.solver_level to 4. sendSettings sends nothing.
 */
package com.tellelio.appliedballistics.supportdevices.mil.nova;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;

import java.util.Map;

public class NovaDevice extends ABSupportedDevice {
	
	/**
	 * Each constructor passes its arguments unchanged to the base constructor with the same shape
	 * and adds no fields.
	 */
	public NovaDevice(Integer id, String serviceUUID, String deviceName, String deviceType) {
		super(id,serviceUUID, deviceName, deviceType);

	}
	public NovaDevice(Integer id, String serviceUUID, String deviceName, String deviceType, int extraOptions) {
		super(id,serviceUUID, deviceName, deviceType, extraOptions);

	}
	public NovaDevice(Integer id, String serviceUUID, String deviceName, String deviceType, int extraOptions, deviceBrandList deviceBrand) {
		super(id,serviceUUID, deviceName, deviceType, extraOptions, deviceBrand);

	}
	public NovaDevice(Integer id, String serviceUUID, String deviceName, String deviceType, 
			int extraOptions,deviceBrandList deviceBrand, GattAttributesBase attributes) {
		super(id,serviceUUID, deviceName, deviceType, extraOptions, deviceBrand, attributes);

	}
	public NovaDevice(Integer id, String serviceUUID, String deviceName, 
			Map<Integer, String> uuid_tx_data,
			Map<Integer, String> descriptor_notify_tx, 
			Map<Integer, String> uuid_tx_control_data,
			Map<Integer, String> descriptor_control_notify_tx,
			Map<Integer, String> uuid_rx_data, 
			Map<Integer, String> descriptor_notify_rx, 
			Map<Integer, String> uuid_rx_control_data,
			Map<Integer, String> descriptor_control_notify_rx) {
		super(id,serviceUUID, deviceName, 
				uuid_tx_data, descriptor_notify_tx, uuid_tx_control_data, descriptor_control_notify_tx, uuid_rx_data, descriptor_notify_rx, uuid_rx_control_data, descriptor_control_notify_rx);

	}

	@Override
	public int getUnlockCode(String deviceName) {
		// Derive the unlock code from the bytes of the device name
		byte[] keys = deviceName.getBytes();
		
		// A null name throws on getBytes, and an empty name returns 0.
		int sum = 0;
		for(int ii=0; ii < deviceName.length(); ii++){				
			// Example for "AB": 'A' gives (65 + 9) * 12 = 888. 888 % 3 is 0, so 'B' adds (66 + 888
			// + 0 + 9) * 12 = 11556, giving 12444, and the final multiply by 3 returns 37332. A
			// negative sum makes % negative, and int overflow wraps.
			sum = sum + ((keys[ii] + sum + ( 6 * (sum % 3)) + 9) * 12); 
		}
		
		sum = sum * 3;
		
		// Absolute value
		if (sum < 0)
			sum = -sum;
		
		return sum;
	}
	@Override
	public void handleConnected() {
		super.handleConnected();
		// This runs after the base handler, so this shared static value is the one left in place.
		Preferences.solver_level = 4;
	}
	
	@Override
	public int getUnlockWaitTime() {
		/// Return the number of ms to wait between an unlock action, and the disconnect.
		return 750;
	}
	
	@Override
	public void sendSettings() {
		// This device don't care
		// Do nothing
	}
}
