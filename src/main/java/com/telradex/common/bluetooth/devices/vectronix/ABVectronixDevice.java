/*
 * Presents this rangefinder brand as a supported device and passes device actions on to its Rx
 * handler. The constructor wraps a new ABVectronixRx in ABVectronixAttributes. Most methods fetch
 * the handler through gatt.GetHandler() and act only when it is an ABVectronixRx; otherwise they
 * do nothing or return false. The model comes from the static rangefinder name in
 * BluetoothLeService, read both on connect and in type(). Capability answers are fixed: a PIN is
 * required, there are no sensors and no custom pairing.
 */
package com.telradex.common.bluetooth.devices.vectronix;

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
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;

import java.util.List;
import java.util.UUID;

public class ABVectronixDevice extends ABSupportedDevice implements ABDeviceHandler {

    private Context context;

    public ABVectronixDevice(Context context, Integer productBarcode, String productType, String productSubType, String productSerial) {
        // The Rx created here is the ABVectronixRx that the instanceof checks in the methods below
        // look for.
        super(productBarcode, productType, productSubType, productSerial, 1, deviceBrandList.VECTRONIX, new ABVectronixAttributes(new ABVectronixRx(context)));

        this.context = context;
    }

    // Derives the unlock PIN from the device's system ID
    @Override
    public int getUnlockCode(String systemID) {
        // Empty input skips the loop and yields 0. For "A" (byte 65) one pass gives (65 + 0 + 0 +
        // 7) * 570 = 41040, and after the final times-three the code is 123120.
        byte[] systemIDBytes = systemID.getBytes();

        int unlock = 0;
        for (int i = 0; i < systemID.length(); i++) {
            // The running total appears on both sides, so each byte feeds back through the
            // previous sum; int arithmetic wraps on overflow, and unlock % 34 can then be negative
            // because Java's remainder takes the dividend's sign.
            unlock += (systemIDBytes[i] + unlock + (unlock % 34) * 11 + 7) * 570;
        }
        unlock *= 3;
        // Wrapped sums can end negative, so the sign is flipped to return a positive code.
        return unlock < 0 ? -1 * unlock : unlock;
    }

    @Override
    public int getUnlockWaitTime() {
        return 750;
    }

    @Override
    public boolean useCustomPairing() {
        return false;
    }

    @Override
    public void pairDevice() {
    }

    @Override
    public boolean hasSensors() {
        return false;
    }

    @Override
    public boolean requiresPinCode() {
        return true;
    }

    @Override
    public int getMaxProfiles() {
        // Solver levels below 4 allow a single profile; level 4 and above allow 30.
        if (DeviceData.device_solver_level < 4) {
            return 1;
        } else {
            return 30;
        }
    }

    @Override
    public boolean stayConnectedDuringPinProcess() {
        return false;
    }

    @Override
    public void sendSettings() {
        BluetoothRX bluetoothRX = gatt.GetHandler();
        if (bluetoothRX instanceof ABVectronixRx){
            ABVectronixRx rx = (ABVectronixRx)bluetoothRX;
            rx.sendSettings();
        }
    }


    public void sendSettings(Environment environment, boolean lastTemperatureSync, boolean lastPressureSync, boolean lastHumiditySync) {
        BluetoothRX bluetoothRX = gatt.GetHandler();
        if (bluetoothRX instanceof ABVectronixRx) {
            ABVectronixRx rx = (ABVectronixRx) bluetoothRX;

            // These are static fields on ABVectronixRx, shared by every instance, and they must be
            // set before the send below so it reads the new values.
            ABVectronixRx.overrideTemp = lastTemperatureSync;
            ABVectronixRx.overridePressure = lastPressureSync;
            ABVectronixRx.overrideHumidity = lastHumiditySync;

            rx.sendSettings(environment);
        }
    }

    @Override
    public void handleConnected() {
        super.handleConnected();
        BluetoothRX bluetoothRX = gatt.GetHandler();
        if (bluetoothRX instanceof ABVectronixRx) {
            ABVectronixRx rx = (ABVectronixRx) bluetoothRX;

            // Relies on BluetoothLeService.rangefinderName already holding the connected device's
            // name; super.handleConnected() runs first.
            ABVectronixType rangefinderType = ABVectronixType.fromName(BluetoothLeService.rangefinderName);
            rx.setModel(rangefinderType);
        }
    }

    public ABVectronixType type() {
        return ABVectronixType.fromName(BluetoothLeService.rangefinderName);
    }

    @Override
    public boolean isCompatible(BTDevice device, ScanResult beaconScanResult) {
        ABVectronixType vectronixType = ABVectronixType.fromName(device.name);
        // Only a name that maps to a known model goes on to the characteristic match; unknown
        // names return false without checking the scan result.
        if (vectronixType != ABVectronixType.UNKNOWN) {
            return new ABCharacteristicMatcher(UUID.fromString(GattAttributes.CHAR_RT_SER)).matches(device, beaconScanResult);
        }
        return false;
    }


    public boolean isDownloading() {
        BluetoothRX bluetoothRX = gatt.GetHandler();
        if (bluetoothRX instanceof ABVectronixRx) {
            ABVectronixRx rx = (ABVectronixRx) bluetoothRX;
            return rx.isDownloading;
        }
        return false;
    }

    public void startDownloadingTargets() {
        BluetoothRX bluetoothRX = gatt.GetHandler();
        if (bluetoothRX instanceof ABVectronixRx) {
            ABVectronixRx rx = (ABVectronixRx) bluetoothRX;
            // The flag is raised before requesting targets, so isDownloading() reports true as
            // soon as the request starts.
            rx.isDownloading = true;
            rx.getTargets();
        }
    }

    public void sendTargetList(List<GPSTarget> targets) {
        BluetoothRX bluetoothRX = gatt.GetHandler();
        if (bluetoothRX instanceof ABVectronixRx) {
            ABVectronixRx rx = (ABVectronixRx) bluetoothRX;

            for (int i = 0; i < targets.size(); i++) {
                GPSTarget target = targets.get(i);
                // The list position is passed as the slot number, so the first target goes to slot
                // 0.
                rx.sendTarget(target, i);
            }
        }
    }

    public void sendEnvironment(GunProfile gunProfile, Environment environment) {
        boolean isRX = gatt.GetHandler() instanceof ABVectronixRx;
    }


    @Override
    public GattAttributesBase getGattAttributes() {
        return gatt;
    }

    @Override
    public ABSupportedDevice getType() {
        // Sets the inherited deviceType to 1 as a side effect before returning this same object.
        deviceType = 1;
        return this;
    }
}
