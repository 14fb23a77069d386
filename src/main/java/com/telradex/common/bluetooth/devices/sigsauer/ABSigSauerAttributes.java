/*
 * Gathers the characteristic identifiers used with these rangefinders, both as strings and as
 * parsed UUIDs, and holds the receive handler given at construction so GetHandler can pass it to
 * the device class.
 */
package com.telradex.common.bluetooth.devices.sigsauer;

import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.GattAttributes;

import java.util.UUID;

public class ABSigSauerAttributes extends GattAttributes {

	public static String CHAR_RT_SER			= "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
	public static String CHAR_RX_BUF 			= "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String CHAR_TX_BUF 			= "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Parsed from its own literal rather than from CHAR_RT_SER, so reassigning that non-final
	 * string leaves this UUID unchanged.
	 */
	public static final UUID UUID_CHAR_RT_SER 	= 	UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static final UUID UUID_CHAR_RX_BUF	=	UUID.fromString(CHAR_RX_BUF);		// 0000FFF2-0000-1000-8000-00805F9B34FB
	public static final UUID UUID_CHAR_TX_BUF	=	UUID.fromString(CHAR_TX_BUF);		// 0000FFF1-0000-1000-8000-00805F9B34FB
	
	private BluetoothRX rx;
	
	final String TAG = "ABSordAttributes";

	public ABSigSauerAttributes(BluetoothRX rx) {
		this.rx = rx;
	}
	
	@Override
	public BluetoothRX GetHandler() {return rx;}
}
