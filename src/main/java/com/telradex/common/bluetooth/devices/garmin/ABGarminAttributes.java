/*
 * Tells the BLE layer which GATT characteristics of this device carry serial data, and gathers its
 * information characteristics. IsValidRX, IsValidTX and IsValidRT say whether a UUID string is one
 * of the three serial channels. Activate publishes the transmit and RT UUIDs and a 20-byte packet
 * size into static fields of BluetoothLeService. handleCharacteristic keeps the model, firmware,
 * hardware and bluetooth-version characteristics in a static list. handleCustomRX, given one of
 * those with its value, stores a cleaned string in static fields of the imported receiver class.
 * GetHandler returns the BluetoothRX given to the constructor.
 */
package com.telradex.common.bluetooth.devices.garmin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelRX;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ABGarminAttributes extends GattAttributes {

    final String TAG = "ABKestrelAttributes";

    /**
     * Kept as strings because the checks use equalsIgnoreCase. UUID.toString gives lowercase hex,
     * so plain equals would fail against these uppercase constants.
     */
    static final String CHAR_MODEL =    "00002A24-0000-1000-8000-00805F9B34FB";
    static final String CHAR_FW =       "00002A26-0000-1000-8000-00805F9B34FB";
    static final String CHAR_HW =       "00002A27-0000-1000-8000-00805F9B34FB";
    static final String CHAR_BL =       "03290200-EAB4-DEA1-B24E-44EC023874DB";
    static final String CHAR_KESTREL =  "03290000-EAB4-DEA1-B24E-44EC023874DB";

    static final String CHAR_RT_SER =   "85920000-0338-4b83-ae4a-ac1d217adb03";
    static final String CHAR_TX_SER =   "85920200-0338-4B83-AE4A-AC1D217ADB03";
    static final String CHAR_RX_SER =   "85920100-0338-4B83-AE4A-AC1D217ADB03";



    /**
     * Static, so every instance shares it. Only handleCharacteristic writes to it, adding at most
     * one entry per UUID, and this class never clears it.
     */
    static List<BluetoothGattCharacteristic> characteristicsToRead = new ArrayList<>();

    static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);

    /**
     * Not final: SetTXUUID and SetRXUUID replace these for every instance, while the RT UUID stays
     * fixed.
     */
    static UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_SER);
    static UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_SER);

    
    private BluetoothRX rx;
   

    public ABGarminAttributes(BluetoothRX rx) {
    	this.rx = rx;
    }

    @Override
    public BluetoothRX GetHandler() {
        return rx;
    }

    @Override
    public boolean IsValidRX(String uuid) {
        // Compares with the fixed constant, so a UUID set through SetRXUUID does not change what
        // counts as valid here; IsValidTX works the same way.
        if(uuid.equalsIgnoreCase(CHAR_RX_SER)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean IsValidTX(String uuid) {
        if( uuid.equalsIgnoreCase(CHAR_TX_SER)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean IsValidRT(String uuid) {
        if(uuid.equalsIgnoreCase(CHAR_RT_SER)) {
            return true;
        }
        return false;
    }



    @Override
    public UUID GetTXUUID() {
        return UUID_CHAR_TX_BUF;
    }

    @Override
    public UUID GetRXUUID() {
        return UUID_CHAR_RX_BUF;
    }

    @Override
    public UUID GetRTUUID() {
        return UUID_CHAR_RT_SER;
    }

    @Override
    public String GetCharacteristicConfig() {
        return GattAttributes.CLIENT_CHARACTERISTIC_CONFIG;
    }



    @Override
    public void SetRXUUID(UUID rxUUID) {
        Log.i(TAG, "Set RXUUID - "+rxUUID.toString());
        UUID_CHAR_RX_BUF = rxUUID;
    }

    @Override
    public void SetTXUUID(UUID txUUID) {
        Log.i(TAG, "Set TXUUID - "+txUUID.toString());
        UUID_CHAR_TX_BUF = txUUID;
    }

    @Override
    public void Activate(BluetoothGatt gatt) {
        // Reads the TX UUID at call time, so SetTXUUID must come before Activate to take effect.
        // The RX UUID is not published here.
        BluetoothLeService.rtUUID = GetRTUUID();
        BluetoothLeService.txUUID = GetTXUUID();
        BluetoothLeService.BLE_PACKET_SIZE = 20;
    }

    @Override
    public boolean handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        if(uuid.equalsIgnoreCase(CHAR_MODEL) ||
                uuid.equalsIgnoreCase(CHAR_FW) ||
                uuid.equalsIgnoreCase(CHAR_HW) ||
                uuid.equalsIgnoreCase(CHAR_BL)) {
            Log.i(TAG,"Storing characteristic for later reading: "+uuid);
            // Duplicates are found by UUID string, not object identity, so a characteristic
            // reported twice is queued once.
            if(!containsCharacteristic(characteristic)){
                characteristicsToRead.add(characteristic);
            }
            return true;
        }
        return false;
    }

    private boolean containsCharacteristic(BluetoothGattCharacteristic characteristic) {
        for(BluetoothGattCharacteristic chara : characteristicsToRead) {
            if(chara.getUuid().toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleCustomRX(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        if(uuid.equalsIgnoreCase(CHAR_MODEL)) {
            // The value is decoded with the platform default charset, then everything except
            // letters, digits, space and hyphen is removed. For example, "1.20" followed by a NUL
            // byte becomes "120".
            ABKestrelRX.DEV_MODEL = new String(characteristic.getValue()).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG,"Received model "+uuid+": "+ABKestrelRX.DEV_MODEL);
        }
        else if(uuid.equalsIgnoreCase(CHAR_FW)) {
            ABKestrelRX.DEV_FW = new String(characteristic.getValue()).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG,"Received fw version "+uuid+": "+ABKestrelRX.DEV_FW);
        }
        else if(uuid.equalsIgnoreCase(CHAR_HW)) {
            ABKestrelRX.DEV_HW = new String(characteristic.getValue()).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG,"Received hw version "+uuid+": "+ABKestrelRX.DEV_HW);
        }
        else if(uuid.equalsIgnoreCase(CHAR_BL)) {
            ABKestrelRX.DEV_BL = new String(characteristic.getValue()).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG,"Received bluetooth version "+uuid+": "+ABKestrelRX.DEV_BL);
        }
        else {
            Log.i(TAG,"Received unknown data from characteristic "+uuid+": "+new String(characteristic.getValue()));
        }
        // Returns false in every branch, including those that stored a value.
        return false;
    }

    @Override
    public boolean usesIndication() {
        return true;
    }
}
