/*
 * Holds the GATT attribute set for a watch-type device. A single UUID serves as the RT
 * characteristic and as the starting RX and TX buffer UUIDs. The RX and TX UUIDs are static and
 * can be replaced through SetRXUUID and SetTXUUID, so a change reaches every instance. Activate
 * copies the RT and TX UUIDs into static fields of BluetoothLeService, and GetHandler hands
 * incoming data to the shared ABMobile.garminRxHandler.
 */
package com.tellelio.appliedballistics.supportdevices.garmin;

import android.bluetooth.BluetoothGatt;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.rxhandlers.GarminRx;
import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributes;

import java.util.UUID;

public class GarminAttributes extends GattAttributes {

    static final String CHAR_RT_SER =
            "6A4E2800-667B-11E3-949A-0800200C9A66";

    static final UUID UUID_CHAR_RT_SER =
            UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

    /**
     * Not final, and static: SetRXUUID replaces it for all instances.
     */
    static UUID UUID_CHAR_RX_BUF =
            UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

    static UUID UUID_CHAR_TX_BUF =
            UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

    /**
     * A case-insensitive exact match against the single UUID.
     */
    public boolean IsValidRX(String uuid) {
        if(uuid.equalsIgnoreCase("6A4E2800-667B-11E3-949A-0800200C9A66"))
            return true;

        return false;
    }

    public boolean IsValidTX(String uuid) {
        // Any UUID whose upper-cased text starts with "6A4E28" is accepted as TX, not only the
        // exact UUID.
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
     * Returns the app-wide handler object rather than creating one.
     */
    @Override
    public GarminRx GetHandler() {
        return ABMobile.garminRxHandler;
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
     * Copies whatever TX UUID is current at this moment, so SetTXUUID must run before Activate for
     * a new value to reach BluetoothLeService. btGatt is not read.
     */
    public void Activate(BluetoothGatt btGatt) {
        BluetoothLeService.rtUUID = GetRTUUID();
        BluetoothLeService.txUUID = GetTXUUID();
    }
}
