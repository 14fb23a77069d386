/*
 * Supplies the GATT characteristic identifiers for this device family and returns, through
 * GetHandler, the receive handler it was built with.
 */
package com.telradex.common.bluetooth.devices.sord;

import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.GattAttributes;

import java.util.UUID;

public class ABSordAttributes extends GattAttributes {

	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
	public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";


	/**
	 * The UUIDs are parsed once when the class loads, so later reassigning the non-final string
	 * fields above does not change them.
	 */
	public static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
	public static final UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
	public static final UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);

	final String TAG = "ABSordAttributes";

	private BluetoothRX rx;

	public ABSordAttributes(BluetoothRX rx) {
		this.rx = rx;
	}

	@Override
	public BluetoothRX GetHandler() {
		return rx;
	}
}
