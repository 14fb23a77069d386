/*
 * Describes one rangefinder family to the Bluetooth layer: it builds its attribute object around a
 * new ABSigSauerRx, and several actions fetch that receiver back through gatt.GetHandler() and
 * forward to it. The model is never stored; it is re-read from BluetoothLeService.rangefinderName
 * on connect and on every type() call.
 */
package com.telradex.common.bluetooth.devices.sigsauer;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.bluetooth.devices.ABCharacteristicMatcher;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;

import java.util.UUID;

public class ABSigSauerDevice extends ABSupportedDevice implements ABDeviceHandler{

	private Context context;
	
	public ABSigSauerDevice(Context context, Integer device_id, String name, String sn, String pass) {
		super(device_id, name, sn, pass, 1, ABSupportedDevice.deviceBrandList.SIG, new ABSigSauerAttributes(new ABSigSauerRx(context)));
		this.context = context;
	}

	@Override
	public int getUnlockCode(String pin) {
		// Folds each byte into a running total with ints wrapping silently, then triples it and
		// flips a negative sign; for PIN "1" the byte 49 gives (49+0+0+2)*432 = 22032, times 3 =
		// 66096.
		byte PinData[] = pin.getBytes();
		int sn = 0;

		for ( int i = 0; i < pin.length(); i++)
			sn += (int) (((int) PinData[i] + sn + sn % 12 * 13 + 2) * 432);

		sn = sn * 3;
		
		if ( sn < 0)
			sn = sn * -1;
		
		return sn;
	}

	@Override
	public boolean requiresPinCode() {
		return true;
	}

	@Override
	public boolean stayConnectedDuringPinProcess() {
		return false;
	}

	@Override
	public int getUnlockWaitTime() {
		return 750;
	}

	@Override
	public int getMaxProfiles() {
		// Solver levels below 4 allow a single profile; level 4 and above allow 30.
		return (DeviceData.device_solver_level < 4) ? 1 : 30; 
	}

	@Override
	public boolean useCustomPairing() {
		return false;
	}

	@Override
	public void pairDevice() {
	}

	@Override
	public void sendSettings() {
		BluetoothRX rx = gatt.GetHandler();
		// The handler type is checked before casting; with any other receiver the request is
		// silently dropped.
		if ( rx instanceof ABSigSauerRx ) {
			((ABSigSauerRx)rx).sendSigRangefinderSettings();
		}
	}

	@Override
	public void handleConnected() {
		super.handleConnected();
		BluetoothRX rx = gatt.GetHandler();
		if ( rx instanceof ABSigSauerRx ) {
			((ABSigSauerRx)rx).setModel(ABSigSauerType.fromName(BluetoothLeService.rangefinderName)); 
		}
	}
	
	@Override
	public boolean isCompatible(BTDevice device, ScanResult result) {
		// Both tests must pass: the advertised name must map to a known model, and the scan must
		// match the base class's CHAR_RT_SER characteristic.
		return (ABSigSauerType.fromName(device.name) != ABSigSauerType.UNKNOWN && new ABCharacteristicMatcher(UUID.fromString(GattAttributes.CHAR_RT_SER)).matches(device, result));
	}

	@Override
	public GattAttributesBase getGattAttributes() {
		return gatt;
	}

	@Override
	public ABSupportedDevice getType() {
		// Sets the inherited deviceType field to 1 as a side effect before returning this same
		// object.
		deviceType = 1;
		return this;
	}

	public void sendEnvironment(GunProfile p, Environment e) {
		BluetoothRX rx = gatt.GetHandler();
		if ( rx instanceof ABSigSauerRx )
			((ABSigSauerRx)rx).sendEnvironment(p, e);
	}

	public boolean isExternal() {
		BluetoothRX rx = gatt.GetHandler();
		if ( rx instanceof ABSigSauerRx )
			return ((ABSigSauerRx)rx).isExternal();
		return false;
	}

	public void sendTempOverride(double temperature, boolean value) {
		BluetoothRX rx = gatt.GetHandler();
		if ( rx instanceof ABSigSauerRx )
			((ABSigSauerRx)rx).sendTempOverride(temperature, value);
	}

	public boolean isElite() {
		return type().isElite();
	}

	public boolean isKSeries() {
		return type().isKSeries();
	}

	@Override
	public boolean hasSensors() {
		return isKSeries();
	}

	/**
	 * Recomputed on every call from the service's current name, so isElite, isKSeries and
	 * hasSensors follow whichever rangefinder that static field names.
	 */
	public ABSigSauerType type() {
		return ABSigSauerType.fromName(BluetoothLeService.rangefinderName);
	}
}
