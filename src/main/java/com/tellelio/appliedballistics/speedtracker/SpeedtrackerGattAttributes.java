/*
 * Supplies the fixed characteristic UUIDs, the configuration descriptor string, the MTU and the
 * receive handler that the shared BLE service uses for the speed tracker. RX and TX
 * characteristics are recognized by case-insensitive string comparison, while the RT check never
 * matches. The UUID setters ignore their input, so the UUIDs stay as built in the static block.
 * Activate publishes the TX UUID to BluetoothLeService and requests a larger MTU.
 */
package com.tellelio.appliedballistics.speedtracker;

import android.bluetooth.BluetoothGatt;

import com.tellelio.appliedballistics.ABMobile;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.GattAttributesBase;

import java.util.UUID;

public class SpeedtrackerGattAttributes extends GattAttributesBase {

    public static UUID UUID_CHAR_RX_BUF;
    public static UUID UUID_CHAR_TX_BUF;
    public static UUID UUID_CHAR_RX_SER;

    public static String CHAR_TX_BUF = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String CHAR_RX_BUF = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String CHAR_RT_SER = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        String RX_BUF = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
        UUID_CHAR_RX_BUF = UUID.fromString(RX_BUF);

        String TX_BUFF = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
        UUID_CHAR_TX_BUF = UUID.fromString(TX_BUFF);

        String RT_BUFF = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
        UUID_CHAR_RX_SER = UUID.fromString(RT_BUFF);
    }


    @Override
    public boolean IsValidRX(String characteristic) {
        if (characteristic.equalsIgnoreCase(CHAR_RX_BUF))
            return true;
        else
            return false;
    }

    @Override
    public boolean IsValidTX(String characteristic) {
        if (characteristic.equalsIgnoreCase(CHAR_TX_BUF))
            return true;
        else
            return false;
    }

    @Override
    public boolean IsValidRT(String characteristic) {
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
        // Returns the UUID built from the CHAR_RT_SER string, even though IsValidRT accepts no
        // characteristic.
        return UUID_CHAR_RX_SER;
    }

    @Override
    public String GetCharacteristicConfig() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    /**
     * Empty: the UUIDs cannot be changed from outside.
     */
    @Override
    public void SetRXUUID(UUID uuid) {
    }

    @Override
    public void SetTXUUID(UUID uuid) {
    }

    @Override
    public void Activate(BluetoothGatt gatt) {
        // txUUID is set before the MTU request; requestMtu on Android is asynchronous, and the
        // negotiated size arrives later in the GATT callback.
        BluetoothLeService.txUUID = GetTXUUID();
        gatt.requestMtu(GetMaxMTU());
    }

    @Override
    public BluetoothRX GetHandler() {
        // Incoming data is routed to the app-wide speedtracker handler held on ABMobile.
        return ABMobile.speedtrackerRxHandler;
    }

    @Override
    public int GetMaxMTU() {
        return 244;
    }
}
