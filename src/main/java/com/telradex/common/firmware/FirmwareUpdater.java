package com.telradex.common.firmware;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.model.DialogBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Sends a firmware image to a device that has already been told to go to its bootloader. The image
 * is read from the app's assets under firmwareSource, the device is found by scanning for a name
 * that contains one of dfuNameSearch, and the bytes go out in BLE_PACKET_SIZE packets on its TX
 * characteristic through BluetoothLeFirmwareService. The result is shown in a dialog, after which
 * FirmwareNotificationActivity brings back its launchClass.
 */
public class FirmwareUpdater extends DialogBaseActivity {

	/**
	 * Asset file name of the firmware image. Must be set before this activity starts.
	 */
	public static String firmwareSource = "";

	/**
	 * Name parts of the device in bootloader mode. A scanned name containing any of them matches,
	 * case ignored.
	 */
	public static String[] dfuNameSearch = new String[0];

	private static final String TAG = FirmwareUpdater.class.getSimpleName();

	/**
	 * Time allowed to find the bootloader device, connect to it and discover its services.
	 */
	private static final long CONNECT_TIMEOUT_MS = 30000;

	private static final int STEP_IDLE = 0;
	private static final int STEP_SEARCHING = 1;
	private static final int STEP_CONNECTING = 2;
	private static final int STEP_SENDING = 3;
	private static final int STEP_DONE = 4;

	/**
	 * Read by the sending thread, which stops as soon as this leaves STEP_SENDING.
	 */
	private volatile int step = STEP_IDLE;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeFirmwareService firmwareService;
	private BluetoothLeScanner scanner;
	private byte[] firmware;

	private final Runnable connectTimeout = this::fail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.firmware_title);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeFirmwareService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeFirmwareService.ACTION_GATT_DISCONNECTED);
		registerReceiver(gattReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

		// The update starts once the service is bound.
		bindService(new Intent(this, BluetoothLeFirmwareService.class), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		step = STEP_DONE;
		handler.removeCallbacks(connectTimeout);
		stopScan();
		unregisterReceiver(gattReceiver);
		if (firmwareService != null) firmwareService.close();
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * Back while the update runs aborts it and goes back to the calling screen. Once it has ended
	 * the result dialog, which cannot be cancelled, takes the key.
	 */
	@Override
	public void onBackPressed() {
		step = STEP_DONE;
		handler.removeCallbacks(connectTimeout);
		stopScan();
		showExternalToast(getString(R.string.firmware_aborted));
		returnToLaunchClass();
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			firmwareService = ((BluetoothLeFirmwareService.LocalBinder) service).getService();
			BluetoothLeFirmwareService.mBluetoothLeFirmwareService = firmwareService;
			if (!firmwareService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				fail();
			} else {
				start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			BluetoothLeFirmwareService.mBluetoothLeFirmwareService = null;
			firmwareService = null;
		}
	};

	/**
	 * Loads the image and searches for the bootloader device. Also used by the retry button.
	 */
	private void start() {
		setStep(getString(R.string.firmware_loading));
		try {
			firmware = loadFirmware(firmwareSource);
		} catch (IOException e) {
			e.printStackTrace();
			fail();
			return;
		}

		// Covers searching, connecting and service discovery; sending has no time limit.
		handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
		try {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
			step = STEP_SEARCHING;
			scanner.startScan(scanCallback);
		} catch (Exception e) {
			// No adapter, Bluetooth off (no scanner) or a missing permission
			e.printStackTrace();
			fail();
		}
	}

	private byte[] loadFirmware(String fileName) throws IOException {
		try (InputStream in = getAssets().open(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	/**
	 * True when the name contains one of dfuNameSearch, case ignored. A null name never matches.
	 */
	private static boolean isDfuName(String name) {
		if (name == null) return false;
		String upperName = name.toUpperCase(Locale.US);
		for (String part : dfuNameSearch) {
			if (upperName.contains(part.toUpperCase(Locale.US))) return true;
		}
		return false;
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (step != STEP_SEARCHING) return;

			String name = result.getDevice().getName();
			// fall back to the name from the scan record
			if (name == null && result.getScanRecord() != null)
				name = result.getScanRecord().getDeviceName();
			if (!isDfuName(name)) return;

			Log.i(TAG, "Found bootloader device: " + name);
			stopScan();
			step = STEP_CONNECTING;
			if (!firmwareService.connect(result.getDevice().getAddress())) fail();
		}
	};

	private void stopScan() {
		if (scanner == null) return;
		try {
			scanner.stopScan(scanCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		scanner = null;
	}

	/**
	 * The main Bluetooth service sends the same action names, so a broadcast only counts in the
	 * step it belongs to: discovery while connecting, a lost link while sending.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeFirmwareService.ACTION_GATT_SERVICES_DISCOVERED.equals(action) && step == STEP_CONNECTING) {
				BluetoothGattCharacteristic tx = findTxCharacteristic();
				// Without the characteristic the timeout ends the update.
				if (tx != null) startSending(tx);
			} else if (BluetoothLeFirmwareService.ACTION_GATT_DISCONNECTED.equals(action) && step == STEP_SENDING) {
				fail();
			}
		}
	};

	private BluetoothGattCharacteristic findTxCharacteristic() {
		BluetoothGatt gatt = firmwareService == null ? null : firmwareService.bluetoothGatt;
		if (gatt == null) return null;
		UUID txUUID = UUID.fromString(GattAttributes.CHAR_TX_BUF);
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(txUUID);
			if (characteristic != null) return characteristic;
		}
		return null;
	}

	/**
	 * Sends the image on a worker thread, one packet per write, and shows the percentage sent
	 * after each packet.
	 */
	@SuppressWarnings("deprecation")
	private void startSending(final BluetoothGattCharacteristic tx) {
		handler.removeCallbacks(connectTimeout);
		step = STEP_SENDING;
		final BluetoothGatt gatt = firmwareService.bluetoothGatt;
		final byte[] image = firmware;

		// A packet plus the 3-byte ATT header fits in one write once this MTU is agreed.
		gatt.requestMtu(BluetoothLeFirmwareService.BLE_PACKET_SIZE + 3);

		new Thread(() -> {
			for (int offset = 0; offset < image.length && step == STEP_SENDING; offset += BluetoothLeFirmwareService.BLE_PACKET_SIZE) {
				int end = Math.min(offset + BluetoothLeFirmwareService.BLE_PACKET_SIZE, image.length);
				tx.setValue(Arrays.copyOfRange(image, offset, end));
				// writeCharacteristic refuses while the previous write or the MTU request is still
				// pending, so the same packet is offered again until it is taken.
				while (step == STEP_SENDING && !gatt.writeCharacteristic(tx)) {
					Utilities.sleep(10);
				}
				final int percent = (int) (100L * end / image.length);
				runOnUiThread(() -> {
					if (step == STEP_SENDING) setStep(getString(R.string.firmware_step, percent));
				});
			}
			runOnUiThread(() -> {
				if (step == STEP_SENDING) complete();
			});
		}).start();
	}

	private void setStep(String text) {
		((TextView) findViewById(R.id.tv_firmware_step)).setText(text);
	}

	/**
	 * The link is left open here so the last write can finish; it is closed in onDestroy.
	 */
	private void complete() {
		step = STEP_DONE;
		showAlertDialog(getString(R.string.firmware_complete_title), getString(R.string.firmware_complete_message), () -> {
			returnToLaunchClass();
			return null;
		});
	}

	/**
	 * Ends the attempt and offers a retry. Does nothing once the update has ended.
	 */
	private void fail() {
		if (step == STEP_DONE) return;
		step = STEP_DONE;
		handler.removeCallbacks(connectTimeout);
		stopScan();
		if (firmwareService != null) firmwareService.close();
		if (isFinishing()) return;

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.firmware_failed_title))
				.setMessage(getString(R.string.firmware_failed_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.firmware_retry), (dialog, which) -> {
					step = STEP_IDLE;
					start();
				})
				.setNegativeButton(getString(R.string.ct_dialog_cancel), (dialog, which) -> {
					showExternalToast(getString(R.string.firmware_failed_toast));
					returnToLaunchClass();
				})
				.show();
	}

	private void returnToLaunchClass() {
		startActivity(new Intent(this, FirmwareNotificationActivity.class));
		finish();
	}
}
