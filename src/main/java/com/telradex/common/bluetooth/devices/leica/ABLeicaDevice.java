/*
 * Represents a Leica rangefinder. The constructor builds an ABLeicaRx receiver, wraps it in
 * ABLeicaAttributes and passes it to the superclass. Methods that change the receiver (region,
 * model, temperature override) fetch it back through gatt.GetHandler() and act only when it is an
 * ABLeicaRx. The model is looked up from BluetoothLeService.rangefinderName. Pairing uses a PIN
 * while the device stays connected, and getUnlockCode turns that PIN into a number.
 */
package com.telradex.common.bluetooth.devices.leica;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telradex.common.PreferencesManager;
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

public class ABLeicaDevice extends ABSupportedDevice implements ABDeviceHandler {

    private ABLeicaRx rx;
    private Context context;

    public ABLeicaDevice(Context ctx, Integer did, String BTname, String BTaddr,
                         String BTser, PreferencesManager pm) {
        // The device type passed here is 1, the same value getType writes back.
        super(did, BTname, BTaddr, BTser, 1,
                deviceBrandList.LEICA, new ABLeicaAttributes(new ABLeicaRx(ctx, pm)));
        this.context = ctx;
    }

    @Override
    public ABSupportedDevice getType() {
        deviceType = 1;
        return this;
    }

    @Override
    public boolean hasSensors() {
        return true;
    }

    @Override
    public void pairDevice() {}

    @Override
    public boolean isCompatible(BTDevice d, ScanResult s) {
        // The name must map to a known ABLeicaType before the scan result is checked for the
        // RT_SER characteristic. Unknown names return false without that check.
        if (ABLeicaType.fromName(d.name) != ABLeicaType.UNKNOWN)
            return new ABCharacteristicMatcher(UUID.fromString(GattAttributes.CHAR_RT_SER)).matches(d, s);

        return false;
    }

    public void sendEnvironment(GunProfile gun, Environment env) {
        BluetoothLeService.mBluetoothLeService.sendEnvironment(env, false, false, false);
    }
    @Override
    public int getUnlockWaitTime() {
        return 750;
    }

    public void setCustomRegion() {
        BluetoothRX rx = gatt.GetHandler();
        // The instanceof guard makes this a no-op when the handler is not an ABLeicaRx.
        if( rx instanceof ABLeicaRx) {
            ((ABLeicaRx) rx).region = 2;
        }
    }

    @Override
    public void handleConnected() {
        // The superclass connect handling runs first, then the model is taken from the rangefinder
        // name held by BluetoothLeService.
        super.handleConnected();

        BluetoothRX rx = gatt.GetHandler();
        if( rx instanceof ABLeicaRx) {
            ((ABLeicaRx) rx).setModel(ABLeicaType.fromName(BluetoothLeService.rangefinderName));
        }

    }

    public void sendTempOverride( double temp, boolean celsius) {
        BluetoothRX rx = gatt.GetHandler();
        if (rx instanceof ABLeicaRx) {
            ((ABLeicaRx) rx).sendTempOverride(temp, celsius);
        }
    }

    // Derives the numeric unlock code from the pin string, byte by byte
    @Override
    public int getUnlockCode( String pin) {

        int Multiplier = 570;
        int PascaliseMultiplier = 3;
        int ModuloMin = 34;
        int ModuloIncrement = 11;
        int ModuloAddition = 7;

        int i = 0;

        byte[] password = pin.getBytes();
        for( int j=0; j<pin.length(); j++) {
            byte c = password[j];
            // Each pin byte c adds (7 + i + 11*(i%34) + c)*570 to i. For pin "1" (byte 49), i =
            // 56*570 = 31920, and the later *3 gives 95760.
            i += ((ModuloAddition + i + (ModuloIncrement * (i % ModuloMin)) + c) * Multiplier);
        }

        // Int arithmetic wraps on overflow for longer pins, and the sign check flips a negative
        // total to positive.
        i = i*PascaliseMultiplier;
        if( i < 0) i = -1*i;

        return i;

    }
    @Override
    public boolean useCustomPairing() { return false; }

    @Override
    public boolean stayConnectedDuringPinProcess() {
        return true;
    }
    @Override
    public boolean requiresPinCode() { return true; }

    @Override
    public int getMaxProfiles() {
        // Solver levels below 4 allow 1 profile. Any higher level allows 30.
        if (DeviceData.device_solver_level < 4) return 1;
        return 30;
    }

    @Override
    public GattAttributesBase getGattAttributes() {
        return gatt;
    }

    public ABLeicaType type() {
        // This re-reads rangefinderName on every call, so it follows the current name rather than
        // the one used at connect.
        return ABLeicaType.fromName(BluetoothLeService.rangefinderName);
    }
}
