/*
 * Supplies the default BLE characteristic identifiers and connection settings, implementing every
 * abstract hook of GattAttributesBase. The UUID fields are static and are parsed from the string
 * constants once, in the static initializer. Because they are static, SetRXUUID and SetTXUUID
 * change the value seen by every instance and by every subclass that inherits the getters.
 * Activate copies the RT and TX UUIDs into BluetoothLeService and then requests the MTU that
 * GetMaxMTU reports. The IsValid checks compare against the string constants, not the UUID fields,
 * so they are not affected by the setters.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GattAttributes extends GattAttributesBase {

	public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
	public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	static final String MULTI_LINK_IDENTIFIER = "6A4E28";

	/**
	 * Filled by the static initializer below; not final, so SetRXUUID and SetTXUUID can replace
	 * the RX and TX values at runtime.
	 */
	public static UUID UUID_CHAR_RT_SER;
	public static UUID UUID_CHAR_RX_BUF;
	public static UUID UUID_CHAR_TX_BUF;
    static final UUID GARMIN_UUID_CHAR_RT_SER = UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66");

	static final String MULTI_LINK_TYPE_WRITE_CHARACTERISTIC = "2";
	static final String MULTI_LINK_TYPE_NOTIFY_CHARACTERISTIC = "1";
	 static final String GARMIN_CHAR_RT_SER = "6A4E2800-667B-11E3-949A-0800200C9A66";


	/**
	 * Keyed by string; holds MultiLinkGattPair values.
	 */
	static Map<String, MultiLinkGattPair> multiLinkGattPairMap = new HashMap<>();
	
	static {
		UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
		UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
		UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);
	}

    @Override
    public boolean IsValidRX(String uuid) {
        // The comparison ignores case, so upper- or lower-case UUID text both match; a null
        // argument throws NullPointerException.
        if(uuid.equalsIgnoreCase(CHAR_RX_BUF)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean IsValidTX(String uuid) {
        if(uuid.equalsIgnoreCase(CHAR_TX_BUF)) {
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
    public void SetRXUUID(UUID uuid) {
        UUID_CHAR_RX_BUF = uuid;
    }

    @Override
    public void SetTXUUID(UUID uuid) {
        UUID_CHAR_TX_BUF = uuid;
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
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    @Override
    public void Activate(BluetoothGatt mBluetoothGatt) {
        // These assignments come before the MTU request, so BluetoothLeService already holds the
        // UUIDs when the request goes out; requestMtu only starts the exchange, and the agreed
        // size arrives later through the GATT callback.
        BluetoothLeService.rtUUID = GetRTUUID();
        BluetoothLeService.txUUID = GetTXUUID();
        mBluetoothGatt.requestMtu(GetMaxMTU());
    }

    @Override
    public BluetoothRX GetHandler() {
        // A new DeviceData is built on every call, so a caller that needs one shared receiver must
        // keep the returned object.
        return new DeviceData();
    }

    @Override
    public int GetMaxMTU() {
        // Activate requests this value; ABCalypsoAttributes overrides it with 20.
        return 244;
    }




	
	/**
	 * Pairs a notify characteristic with its write characteristic.
	 */
	static class MultiLinkGattPair {
		BluetoothGattCharacteristic notifyCharacteristic;
		BluetoothGattCharacteristic writeCharacteristic;
		
		MultiLinkGattPair () {}
	}
}
