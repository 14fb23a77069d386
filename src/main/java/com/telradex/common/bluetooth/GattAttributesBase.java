/*
 * Defines what a device's attribute set must supply: the UUIDs for receive, transmit and the RT
 * service, checks on UUID strings, the receive handler, the MTU and the descriptor config string.
 * Activate is the hook run against an open BluetoothGatt. The three concrete methods return false
 * until a subclass overrides them.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public abstract class GattAttributesBase {

    /**
     * The base answer is false for every characteristic; an overriding class gives its own answer.
     */
    public boolean handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public abstract void Activate(BluetoothGatt mBluetoothGatt);

    public abstract boolean IsValidRX(String uuid);

    public abstract boolean IsValidTX(String uuid);

    public abstract boolean IsValidRT(String uuid);

    public boolean handleCustomRX(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public abstract void SetRXUUID(UUID uuid);

    public abstract void SetTXUUID(UUID uuid);

    public abstract BluetoothRX GetHandler();

    public abstract UUID GetTXUUID();

    public abstract UUID GetRXUUID();

    public abstract UUID GetRTUUID();

    public abstract String GetCharacteristicConfig();

    public abstract int GetMaxMTU();

    public boolean usesIndication() {
        return false;
    }


}
