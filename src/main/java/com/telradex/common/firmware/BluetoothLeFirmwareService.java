/*
 * Bound Android service that holds a single GATT connection. A client binds through LocalBinder,
 * calls initialize to obtain the Bluetooth adapter, and then calls connect with a device address.
 * Connection changes and service discovery are announced as plain broadcast intents named by the
 * ACTION_ constants. Once connected, the callback waits one second and then starts service
 * discovery on the stored bluetoothGatt. connect calls close before opening a new connection, so
 * only one handle is held at a time.
 */
package com.telradex.common.firmware;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.GattAttributes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothLeFirmwareService extends Service {
	public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	public final static String ACTION_GATT_INVALID = "ACTION_GATT_INVALID";
	public final static String EXTRA_DATA = "EXTRA_DATA";

	public final static int BLE_PACKET_SIZE = 200;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// MANAGERS AND ADAPTERS
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = BluetoothLeFirmwareService.class.getSimpleName();

	/**
	 * Set by connect to the address it was asked to use, before the link is actually up.
	 */
	public static String lastConnectedDevice = "";


	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Replaced by each connect and set to null by close.
	 */
	public BluetoothGatt bluetoothGatt;

	public static BluetoothLeFirmwareService mBluetoothLeFirmwareService;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// INITIALIZATIONS
	////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			// getSystemService needs the service context, so this must run after the service is
			// created. The manager is cached, so repeat calls only refresh the adapter.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder, which hands back this service instance.
		return binder;
	}

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeFirmwareService getService() {
			return BluetoothLeFirmwareService.this;
		}
	}

	/**
	 * Returns null until initialize has succeeded, for a null address, or when getRemoteDevice
	 * rejects a malformed address with an exception.
	 */
	public BluetoothDevice getBluetoothDevice(String bluetoothAddress) {
		if (bluetoothManager == null) return null;
		if (bluetoothAdapter == null) return null;
		if (bluetoothAddress == null) return null;
		try {
			return bluetoothAdapter.getRemoteDevice(bluetoothAddress);
		} catch (Exception e) {
			// Invalid address
		}
		return null;
	}

	/*****************************************************************************************************************************/
	// High level methods
	/*****************************************************************************************************************************/

	@SuppressWarnings("WeakerAccess")
	public boolean isConnected(String bluetoothAddress) {

		//noinspection ConstantConditions
		if (bluetoothManager == null) return false;
		//noinspection ConstantConditions
		if (bluetoothAdapter == null) return false;
		//noinspection ConstantConditions
		if (bluetoothAddress== null) return false;

		// Only the GATT-profile state STATE_CONNECTED counts. Connecting and disconnecting states
		// return false.
		boolean isConnected = false;
		try {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
			if (device != null) {
				if (bluetoothManager != null)
					if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
						isConnected = true;
			}
		} catch (Exception e) {
			// Invalid address: treated as not connected
		}
		return isConnected;
	}

	public boolean connect(final String address) {
		if (bluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized (connect)...");
			return false;
		}

		if (null == address) {
			Log.w(TAG, "Bluetooth address not specified...");
			return false;
		}
		//noinspection RedundantIfStatement
		if (isConnected(address)) {
			// When already connected, returns without touching the existing bluetoothGatt.
			return true;
		}

		// Releases any previous GATT handle so that only one connection is held.
		close();

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.d(TAG, "Invalid bluetooth device address. Unable to connect.");
			return false;
		}

		// Connect with autoConnect enabled over the LE transport.
		final int BLUETOOTH_LOW_ENERGY = BluetoothDevice.TRANSPORT_LE;
		// With autoConnect set to true, the system connects whenever the device comes into range
		// instead of timing out. The true returned below means only that the request was issued;
		// the ACTION_GATT_CONNECTED broadcast signals the actual link.
		bluetoothGatt = device.connectGatt(this, true, mGattCallback, BLUETOOTH_LOW_ENERGY, BluetoothDevice.PHY_LE_1M_MASK);
		Log.d("BLE", "Connect: Android O method...");

		lastConnectedDevice = address;
		return true;
	}

	/*****************************************************************************************************************************/
	// GATT Callback
	/*****************************************************************************************************************************/

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			try{
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "Connected to device... discovering services...");
					broadcastUpdate(ACTION_GATT_CONNECTED);
					// Blocks the callback thread for one second before discovery. The
					// bluetoothGatt field is used rather than the gatt argument, so when close has
					// nulled it the call throws the NullPointerException caught below.
					Utilities.sleep(1000);
					Log.i(TAG, "--- Service Discovery --- " + bluetoothGatt.discoverServices());
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i(TAG, "Disconnected from device...");
					broadcastUpdate(ACTION_GATT_DISCONNECTED);
				} else {
					Log.i(TAG, "onConnectionStateChange: No state change detected");
				}
			}
			catch (NullPointerException e){
				e.printStackTrace();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery is broadcast; any other status is just logged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}



		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.i(TAG, "Reliable Write Called...");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

		}
	};

	/*****************************************************************************************************************************/
	/*****************************************************************************************************************************/
	/*****************************************************************************************************************************/
	// Parsing methods
	/*****************************************************************************************************************************/
	private static byte[] txData;
	private static int bytesSent, bytesToSend;

	/**
	 * Static, so the filtered text builds up across calls and instances until a colon resets it.
	 */
	private static String rxString = "";
	public static String rxStringRawCommunicationQueue = "";


	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Characteristics have received data
	 */
	private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

		// Parsing and printing the UUID again gives the lower-case canonical form, which is what
		// getUuid().toString() returns for comparison.
		@SuppressWarnings("deprecation") String txStringUUID = UUID.fromString(GattAttributes.CHAR_RX_BUF).toString();

		// The null check comes after the intent is built; a null characteristic returns with
		// nothing broadcast.
		if (characteristic == null) return;

		// Characteristic
		if (characteristic.getUuid().toString().equals(txStringUUID)) {
			byte[] data = characteristic.getValue();


			for (byte byt : data) {
				// Reassigned on every byte with the whole packet decoded as ISO-8859-1, one char
				// per byte. After the loop it therefore holds the latest packet, and an empty
				// packet leaves it unchanged.
				rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);

				// Keeps letters, digits, CR, colon, plus, minus, space, comma and period. Bytes
				// above 0x7F are negative here and are dropped. A colon restarts rxString as ":",
				// CR is accepted but not appended, and the other kept bytes are appended. Example:
				// the bytes 'A', ':', '1', '2', CR leave rxString as ":12".
				if (Character.isAlphabetic(byt) || Character.isDigit(byt) || byt == 0x0D || byt == 0x3A || byt == 0x2B|| byt == 0x2D || byt == 0x20 || byt == 44 || byt == 46) {
					if (byt == 0x3A) rxString = ":";
					else if (byt != 0x0D)
						rxString = rxString + String.format("%c", byt);
				}

			}
		}


		else {
			// A characteristic with any other UUID sends ACTION_DATA_AVAILABLE carrying the fixed
			// text "D,----". The matching characteristic sends no broadcast at all.
			intent.putExtra(EXTRA_DATA, "D,----");

			sendBroadcast(intent);
		}


	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are released properly.
	 */
	public void close() {
		try{
			if (bluetoothGatt == null) {
				return;
			}
			// Clearing the field makes repeat calls return early; any exception thrown while
			// closing is ignored.
			bluetoothGatt.close();
			bluetoothGatt = null;
			Log.d("BLE", "BT Connection Closed...");
		}
		catch (Exception e){
			// Ignore errors while closing
		}
	}
}
