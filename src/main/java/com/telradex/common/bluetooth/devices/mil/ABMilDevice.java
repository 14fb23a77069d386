/*
 * Represents a mil-family rangefinder: it builds its GATT attributes around a fresh ABMilRx,
 * recognises compatible devices while scanning, and drives the connect step. The model is not
 * stored here; type() re-derives it from BluetoothLeService.rangefinderName on each call, so that
 * static name must be set before handleConnected or getUnlockCode runs. Profile limits follow the
 * shared license level that ABMilRx.setModel writes.
 */
package com.telradex.common.bluetooth.devices.mil;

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

public class ABMilDevice extends ABSupportedDevice implements ABDeviceHandler {
    private Context context;

    /**
     * Device type 1 and brand MIL are fixed here and set again by getType and handleConnected.
     */
    public ABMilDevice(Context context,Integer id,String name, String mac, String pin) {
        super(id,name, mac,pin, 1, deviceBrandList.MIL, new ABMilAttributes(new ABMilRx(context)) );
        this.context = context;
    }

    @Override
    public void pairDevice() {

    }

    @Override
    public boolean requiresPinCode() {
        return false;
    }

    @Override
    public boolean stayConnectedDuringPinProcess() {
        return true;
    }

    @Override
    public int getUnlockWaitTime() {
        return 750;
    }

    /**
     * Reads the shared level set by ABMilRx.setModel: a MARS connection sets 4 and gives 30
     * profiles, UNKNOWN sets 2 and gives 1.
     */
    @Override
    public int getMaxProfiles() {
        if( DeviceData.device_solver_level < 4 )
            return 1;
        else
            return 30;
    }
    /**
     * Folds each byte of name into an int using the current model's five coefficients; int
     * arithmetic wraps on overflow, and % binds before *, so the middle term is (key % uc[0]) *
     * uc[1]. Example with MARS {14,21,5,327,3} and name "A" (65): key = (65+0+0+5)*327 = 22890,
     * times 3 gives 68670. The coefficients come from rangefinderName, not from the name argument.
     */
    @Override
    public int getUnlockCode(String name) {
        int[] uc = type().getUnlock();
        byte bin[] = name.getBytes();
        int unlockKey=0;

        for( int i = 0; i < name.length(); i ++) {

            unlockKey += (bin[i] + unlockKey + unlockKey % uc[0] * uc[1] + uc[2]) * uc[3];
        }

        unlockKey = unlockKey * uc[4];
        // A negative wrapped product has its sign flipped.
        if( unlockKey < 0 ) unlockKey = -unlockKey;

        return unlockKey;
    }
    @Override
    public boolean useCustomPairing() {
        return false;
    }

    /**
     * Needs both a recognised model prefix on the scanned name and a match on
     * GattAttributes.CHAR_RT_SER through ABCharacteristicMatcher; an UNKNOWN name is rejected
     * before any matcher is built.
     */
    @Override
    public boolean isCompatible(BTDevice name, ScanResult rssi) {
        if( ABMilType.fromName(name.name) != ABMilType.UNKNOWN ) {
            ABCharacteristicMatcher matcher = new ABCharacteristicMatcher(
                    UUID.fromString(GattAttributes.CHAR_RT_SER));
            return matcher.matches(name,rssi);
        }
        return false;
    }


    @Override
    public GattAttributesBase getGattAttributes() {
        return gatt;
    }

    @Override
    public ABSupportedDevice getType() {
        deviceType = 1;
        deviceBrand = deviceBrandList.MIL;
        return this;
    }


    @Override
    public void handleConnected() {

        BluetoothRX rx = gatt.GetHandler();
        // PAL (name prefix "LRF") and SPEAR skip the inherited connect handling: they send the
        // unlock for the current name, set the model and queue a :GO request. Every other model
        // runs the parent step and only sets the model.
        if (type() == ABMilType.PAL || type() == ABMilType.SPEAR) {
            BluetoothLeService.mBluetoothLeService.sendUnlock(BluetoothLeService.rangefinderName);

            if( rx instanceof ABMilRx) {
                ((ABMilRx)rx).setModel(ABMilType.fromName(BluetoothLeService.rangefinderName));
                ((ABMilRx) rx).sendGO();
            }
        }
        else {

            super.handleConnected();

            if( rx instanceof ABMilRx)
                ((ABMilRx)rx).setModel(ABMilType.fromName(BluetoothLeService.rangefinderName));

        }

        deviceBrand = deviceBrandList.MIL;
    }




    @Override
    public boolean hasSensors() {
        return false;
    }
    public void sendEnvironment(GunProfile lastProfile, Environment environment) {

        BluetoothRX rx = gatt.GetHandler();
        if(rx instanceof ABMilRx) {
            // Environment data is not sent to this device family.
        }
    }
    public void sendTempOverride(double temp, boolean override) {
        BluetoothRX rx = gatt.GetHandler();
        if(rx instanceof ABMilRx) {
            ((ABMilRx) rx).sendTempOverride(temp, override);
        }

    }

    public ABMilType type() {
        return ABMilType.fromName(BluetoothLeService.rangefinderName);
    }

}
