/*
 * Tells the Bluetooth LE service which GATT characteristics of this device carry the serial
 * receive, transmit and RT traffic, and which information characteristics to read. During
 * discovery, handleCharacteristic queues the model, firmware, hardware and BL characteristics in a
 * static list. When their values arrive, handleCustomRX cleans them and stores them in
 * ABKestrelRX's static strings. Activate copies the RT and TX UUIDs and a packet size into static
 * fields of BluetoothLeService, and GetHandler returns the BluetoothRX passed to the constructor.
 */
package com.telradex.common.bluetooth.devices.kestrel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.GattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ABKestrelAttributes extends GattAttributes{

    static final String CHAR_KESTREL   = "03290000-EAB4-DEA1-B24E-44EC023874DB";

    static final String CHAR_TX_SER    = "85920200-0338-4B83-AE4A-AC1D217ADB03";
    static final String CHAR_RX_SER    = "85920100-0338-4B83-AE4A-AC1D217ADB03";
    static final String CHAR_RT_SER    = "85920000-0338-4b83-ae4a-ac1d217adb03";

    static final String CHAR_MODEL     = "00002A24-0000-1000-8000-00805F9B34FB";
    static final String CHAR_FW        = "00002A26-0000-1000-8000-00805F9B34FB";
    static final String CHAR_HW        = "00002A27-0000-1000-8000-00805F9B34FB";
    static final String CHAR_BL        = "03290200-EAB4-DEA1-B24E-44EC023874DB";

    static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    /**
     * RX and TX are static and not final, so SetRXUUID and SetTXUUID change them for every
     * instance. Later calls to GetRXUUID, GetTXUUID and Activate then use the new values, while
     * the RT UUID stays fixed.
     */
    static UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_SER);
    static UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_SER);
    /**
     * Static and shared by all instances: handleCharacteristic adds each UUID at most once, and
     * nothing in this class removes entries.
     */
    static List<BluetoothGattCharacteristic> characteristicsToRead = new ArrayList<>();

    private BluetoothRX rx;
    final String TAG = "ABKestrelAttributes";

    public ABKestrelAttributes(BluetoothRX rx) {
        this.rx = rx;
    }

    @Override
    public BluetoothRX GetHandler(){
        return rx;
    }

@Override
    public boolean IsValidRX(String UUID) {
        // The comparisons ignore case because UUID.toString gives lowercase hex while most
        // constants here are written in uppercase.
        if (UUID.equalsIgnoreCase(CHAR_RX_SER)) {
            return true;
        } else {
            return false;
        }
    }

@Override
    public boolean IsValidTX(String UUID) {
        if (UUID.equalsIgnoreCase(CHAR_TX_SER)) {
            return true;
        } else {
            return false;
        }
    }

@Override
    public boolean IsValidRT(String UUID) {
        if (UUID.equalsIgnoreCase(CHAR_RT_SER)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public UUID GetTXUUID(){
        return UUID_CHAR_TX_BUF;
    }
    @Override
    public UUID GetRXUUID(){
        return UUID_CHAR_RX_BUF;
    }
    @Override
    public UUID GetRTUUID(){
        return UUID_CHAR_RT_SER;
    }

    @Override
    public String GetCharacteristicConfig(){return CLIENT_CHARACTERISTIC_CONFIG;}

    @Override
    public void SetRXUUID(UUID uuid){
        Log.i(TAG, "Set RXUUID - " + uuid.toString());
        UUID_CHAR_RX_BUF = uuid;
    }

    @Override
    public void SetTXUUID(UUID uuid){
        Log.i(TAG, "Set TXUUID - " + uuid.toString());
        UUID_CHAR_TX_BUF = uuid;
    }

    @Override
    public void Activate(BluetoothGatt connected){
        // Only RT and TX are handed to the service here, and the packet size is set to 20 on every
        // activation.
        BluetoothLeService.rtUUID = this.GetRTUUID();
        BluetoothLeService.txUUID = this.GetTXUUID();
        BluetoothLeService.BLE_PACKET_SIZE = 20;
    }

    @Override
    public boolean usesIndication()
    {
        return true;
    }



    @Override
    public boolean handleCharacteristic(BluetoothGattCharacteristic characteristic){
        String UUID = characteristic.getUuid().toString();
        // Returns true for each of the four information UUIDs even when it is already queued, and
        // false for any other characteristic.
        if (UUID.equalsIgnoreCase(CHAR_MODEL) ||
                UUID.equalsIgnoreCase(CHAR_FW)     ||
                UUID.equalsIgnoreCase(CHAR_HW)     ||
                UUID.equalsIgnoreCase(CHAR_BL)     ) {

            Log.i(TAG, "Storing characteristic for later reading: " + UUID);

            //check if already exists in the list
            if(!containsCharacteristic(characteristic)){
                characteristicsToRead.add(characteristic);
            }

            return true;
        }

        return false;
    }

    private boolean containsCharacteristic(BluetoothGattCharacteristic characteristic){
        for(BluetoothGattCharacteristic next: characteristicsToRead) {
            // Compares UUID strings ignoring case, so a second object with the same UUID is not
            // queued again.
            if(next.getUuid().toString().equalsIgnoreCase(characteristic.getUuid().toString())){
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleCustomRX(BluetoothGattCharacteristic characteristic){
        String UUID = characteristic.getUuid().toString();
        if (UUID.equalsIgnoreCase(CHAR_MODEL)) {
            // new String(byte[]) decodes with the platform default charset. The regex then keeps
            // only letters, digits, spaces and hyphens, so "V1.2" followed by a NUL byte is stored
            // as "V12".
            ABKestrelRX.DEV_MODEL = (new String(characteristic.getValue())).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG, "Received model " + UUID + ": " + ABKestrelRX.DEV_MODEL);
        } else if (UUID.equalsIgnoreCase(CHAR_FW)) {
            ABKestrelRX.DEV_FW = (new String(characteristic.getValue())).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG, "Received fw version " + UUID + ": " + ABKestrelRX.DEV_FW);
        } else if (UUID.equalsIgnoreCase(CHAR_HW)) {
            ABKestrelRX.DEV_HW = (new String(characteristic.getValue())).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG, "Received hw version " + UUID + ": " + ABKestrelRX.DEV_HW);
        } else if (UUID.equalsIgnoreCase(CHAR_BL)) {
            ABKestrelRX.DEV_BL = (new String(characteristic.getValue())).replaceAll("[^A-Za-z0-9 -]", "");
            Log.i(TAG, "Received bluetooth version " + UUID + ": " + ABKestrelRX.DEV_BL);
        } else {
            Log.i(TAG, "Received unknown data from characteristic " + UUID + ": " + new String(characteristic.getValue()));
        }
        // Returns false even after a known value has been stored.
        return false;
    }

}
