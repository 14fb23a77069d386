/*
 * Holds the GATT attribute set for the Tactix8 device, with the same UUID layout as the sibling
 * attribute class in this package. One UUID serves as the RT characteristic and as the starting RX
 * and TX UUIDs. The static RX and TX UUIDs can be replaced through the setters. Activate copies
 * the RT and TX UUIDs into static fields of BluetoothLeService, and GetHandler returns the shared
 * ABMobile.tactix8Rx. Two DFU characteristic UUID strings are also declared as package-private
 * constants.
 */
package com.tellelio.appliedballistics.supportdevices.garmin;

import android.bluetooth.BluetoothGatt;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.Tactix8Rx;
import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributes;

import java.util.UUID;

public class Tactix8Attributes extends GattAttributes {

    static final String CHAR_RT_SER =
            "6A4E2800-667B-11E3-949A-0800200C9A66";

    static final String dfuCharacteristicOneUUID =
            "8EC90002-F315-4F60-9FB8-838830DAEA50";

    static final String dfuCharacteristicTwoUUID =
            "8EC90001-F315-4F60-9FB8-838830DAEA50";

    static final UUID UUID_CHAR_RT_SER =
            UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

    /**
     * Static to this class, so it is separate from the field of the same name in the sibling
     * attribute class, and setting one leaves the other unchanged.
     */
    static UUID UUID_CHAR_RX_BUF =
            UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

    static UUID UUID_CHAR_TX_BUF =
            UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

    public boolean IsValidRX(String uuid) {
        if(uuid.equalsIgnoreCase("6A4E2800-667B-11E3-949A-0800200C9A66"))
            return true;

        return false;
    }

    /**
     * Accepts any UUID whose upper-cased text starts with "6A4E28", as well as the exact UUID.
     */
    public boolean IsValidTX(String uuid) {
        if(uuid.toUpperCase().startsWith("6A4E28"))
            return true;

        else if(uuid.equalsIgnoreCase("6A4E2800-667B-11E3-949A-0800200C9A66"))
            return true;

        return false;
    }

    public boolean IsValidRT(String uuid) {
        if(uuid.equalsIgnoreCase("6A4E2800-667B-11E3-949A-0800200C9A66"))
            return true;

        return false;
    }

    public UUID GetTXUUID() {
        return UUID_CHAR_TX_BUF;
    }

    public UUID GetRXUUID() {
        return UUID_CHAR_RX_BUF;
    }

    public UUID GetRTUUID() {
        return UUID_CHAR_RT_SER;
    }

    public String GetCharacteristicConfig() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    /**
     * Incoming data goes to the app-wide ABMobile.tactix8Rx handler.
     */
    @Override
    public Tactix8Rx GetHandler() {
        return ABMobile.tactix8Rx;
    }

    public void SetRXUUID(UUID uuid) {
        Log.i("GarminAttributes", "Set RXUUID - " + uuid.toString());
        UUID_CHAR_RX_BUF = uuid;
    }

    public void SetTXUUID(UUID uuid) {
        Log.i("GarminAttributes", "Set TXUUID - " + uuid.toString());
        UUID_CHAR_TX_BUF = uuid;
    }

    /**
     * Copies the current RT and TX UUIDs into BluetoothLeService, so any SetTXUUID call must come
     * before this one.
     */
    public void Activate(BluetoothGatt btGatt) {
        BluetoothLeService.rtUUID = GetRTUUID();
        BluetoothLeService.txUUID = GetTXUUID();
    }
}
