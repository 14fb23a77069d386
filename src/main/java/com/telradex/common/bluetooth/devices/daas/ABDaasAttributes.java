/*
 * A GattAttributes variant that returns the one receive handler given at construction, keeping the
 * inherited UUIDs and the MTU of 244.
 */
package com.telradex.common.bluetooth.devices.daas;

import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.GattAttributes;

import java.util.UUID;

public class ABDaasAttributes extends GattAttributes {

    final String TAG = "ABDaasAttributes";
    /**
     * These statics hide the GattAttributes fields of the same names; the inherited getters and
     * IsValid checks still read the GattAttributes fields.
     */
    public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    public static final UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
    public static final UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);
    private BluetoothRX rx = null;

    public ABDaasAttributes(BluetoothRX instance) {
        rx = instance;
    }

    @Override
    public BluetoothRX GetHandler() {
        return this.rx;
    }
}
