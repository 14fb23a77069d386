/*
 * Represents one rangefinder of this brand. It decides compatibility from the advertised name plus
 * a scan-result characteristic match, derives an unlock code from a string, and builds the serial
 * text commands it sends. Each send method wraps its work in a BTEvent passed to
 * BluetoothLeService.sendMessage, so the text is built and written when that event runs, not at
 * call time. syncProfile chains the profile, curve, table and settings commands in one call.
 * Model-dependent answers read the model from the service's static rangefinder name.
 */
package com.telradex.common.bluetooth.devices.sord;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.bluetooth.devices.ABCharacteristicMatcher;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;

import java.util.Locale;
import java.util.UUID;

public class ABSordDevice extends ABSupportedDevice implements ABDeviceHandler {


	private Context context;

	public ABSordDevice(Context context, Integer id, String macAddress, String deviceName, String d_class) {
		// Device type 1 and the brand are fixed here. The attributes object owns a new ABSordRX,
		// which is the handler type the instanceof checks in the send methods look for.
		super(id, macAddress, deviceName, d_class, 1, ABSupportedDevice.deviceBrandList.SORD, new ABSordAttributes(new ABSordRX(context)));
		this.context = context;
	}

	@Override
	public boolean isCompatible(BTDevice btDevice, ScanResult scanResult) {
		// The name check runs first, so the characteristic match is only attempted for names
		// ABSordType recognises.
		if(ABSordType.fromString(btDevice.name) == ABSordType.UNKNOWN) {
			return false;
		} else {
			ABCharacteristicMatcher matcher = new ABCharacteristicMatcher(UUID.fromString(GattAttributes.CHAR_RT_SER));
			return matcher.matches(btDevice, scanResult);
		}
	}

	@Override
	public GattAttributesBase getGattAttributes() {
		return gatt;
	}

	@Override
	public boolean useCustomPairing() {
		return false;
	}

	@Override
	public boolean requiresPinCode() {
		return type().requiresPinCode();
	}

	@Override
	public ABSupportedDevice getType() {
		// Besides returning this object, the call resets deviceType to 1.
		deviceType = 1;
		return this;
	}

	@Override
	public void handleConnected() {
		super.handleConnected();
	}

	@Override
	public void handleDisconnect() {
		super.handleDisconnect();
		// data_dump_received is static on ABSordRX, so clearing it here makes the next connection
		// start without a completed data dump, whichever instance handles it.
		if(gatt.GetHandler() instanceof ABSordRX){
			ABSordRX.data_dump_received = false;
		}
	}

	@Override
	public boolean stayConnectedDuringPinProcess() {
		return true;
	}

	@Override
	public void sendSettings() {
		BluetoothLeService.mBluetoothLeService.sendRangefinderSettings();
	}

	@Override
	public int getUnlockCode(String result) {
		// Types 14 and 15 use a different unlock code algorithm
		if(type().getValue() == 14 || type().getValue() == 15) {
			// Each byte is folded into a running int sum. Int arithmetic wraps silently on long
			// strings, and a negative total is negated at the end. For "A" (byte 65) this branch
			// gives (65 + 0 + 0 + 5) * 343 = 24010, times 3 = 72030.
			byte[] blah = result.getBytes();
			int new_result_2 = 0;


			for (int i2 = 0; i2 < result.length(); i2++) {
				new_result_2 += ((blah[i2] + new_result_2 + (new_result_2 % 12) * 21 + 5) * 343);
			}

			new_result_2 *= 3;
			if (new_result_2 < 0) {
				new_result_2 *= -1;
			}

			return new_result_2;
		} else {
			// This branch folds the bytes the same way with other constants: for "A", (65 + 0 + 0
			// + 11) * 19 = 1444, doubled to 2888.
			byte[] blah = result.getBytes();
			int new_result_2 = 0;
			for (int i2 = 0; i2 < result.length(); i2++) {
				new_result_2 += ((blah[i2] + new_result_2 + (new_result_2 % 7) * 9 + 11) * 19);
			}

			new_result_2 *= 2;
			if (new_result_2 < 0) {
				new_result_2 *= -1;
			}

			return new_result_2;
		}
	}

	/**
	 * This reads BluetoothLeService.rangefinderName, which is shared static state. requiresPinCode
	 * and getUnlockCode therefore follow whatever name the service last stored, not this object's
	 * own name.
	 */
	public ABSordType type() {
		return ABSordType.fromString(BluetoothLeService.rangefinderName);
	}

	@Override
	public int getMaxProfiles() {
		return 1;
	}

	@Override
	public int getUnlockWaitTime() {
		return 1000;
	}

	@Override
	public void pairDevice() {

	}



	public void sendGK() {
		// Unlike the other commands here, this write does not wait for an acknowledgement, and
		// sendGK and sendAck skip the handler-type check.
		BluetoothLeService.sendMessage(new BTEvent(":GK") {
			@Override
			public void run() {
				byte[] message = ":GK\r".getBytes();
				BluetoothLeService.mBluetoothLeService.serialSendMessage(message);
			}
		});
	}

	public void sendAck() {
		BluetoothLeService.sendMessage(new BTEvent(":AK") {
			@Override
			public void run() {
				byte[] message = ":AK\r".getBytes();
				BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(message);
			}
		});
	}
	public void sendGN() {
		BluetoothLeService.sendMessage(new BTEvent(":GN") {
			@Override
			public void run() {
				// The handler check runs when the event executes, and nothing is written if the
				// attributes hold another handler type.
				if(gatt.GetHandler() instanceof ABSordRX) {
					byte[] message = ":GN\r".getBytes();
					BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(message);
				}
			}
		});
	}
	public void sendAD() {
		BluetoothLeService.sendMessage(new BTEvent(":AD") {
			@Override
			public void run() {
				if(gatt.GetHandler() instanceof ABSordRX) {
					byte[] message = ":AD\r".getBytes();
					BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(message);
				}
			}
		});
	}

	public void syncProfile(final GunProfile profile, final Environment environment) {
		// sendBP and sendCustomSettings are queued as events, while the three curve and table
		// commands go to sendCustomCommand directly.
		sendBP(profile, environment);
		String customCommand = profile.buildCustomCurveDragCommand();
		String tempTableCommand = profile.buildMuzzleVelocityTempTableCommand();
		String machCommand = profile.buildCustomCurveMachCommand();
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(customCommand);
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(tempTableCommand);
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(machCommand);
		sendCustomSettings(profile);
	}

	public void sendCustomSettings(final GunProfile profile) {
		BluetoothLeService.sendMessage(new BTEvent(":BS") {
			@Override
			public void run() {
				// The English locale keeps digits fixed whatever the device language is. The
				// fourth field is always the literal 3, and a checksum is appended before the text
				// is encoded.
				String bs = String.format(new Locale("en"), "%s,%d,%d,%d,%d,%d,%d,%d,%d,%d",
					":BS",
					DeviceData.device_type,
					DeviceData.range_mode,
					3,
					Preferences.range_units,
					scopeUnits(profile.scopeUnits),
					DeviceData.reticle_mode,
					DeviceData.brightness,
					DeviceData.lrf_mode,
					DeviceData.gun_option_replacement
				);
				if(gatt.GetHandler() instanceof ABSordRX) {
					BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(bs).getBytes());
				}
			}
		});
	}

	public void sendBP(final GunProfile profile, final Environment environment) {
		BluetoothLeService.sendMessage(new BTEvent(":BP") {
			@Override
			public void run() {

				String dc_num;
				String dc_marker;
				Locale locale = new Locale("en");
				// dc 0 or 1 sends bc with marker 00000 or 00001. dc 2 to 9 sends 1.000 with the
				// zero-padded dc, so 5 gives 00005. Any other dc, negatives included, sends 1.000
				// with 00010.
				if(profile.dc == 0) {
					dc_num = String.format(locale,"%1.3f", profile.bc);
					dc_marker = "00000";
				} else if (profile.dc == 1) {
					dc_num = String.format(locale, "%1.3f", profile.bc);
					dc_marker = "00001";
				} else if (profile.dc >= 2 && profile.dc <= 9) {
					dc_num = String.format(locale,"%1.3f", 1.0);
					dc_marker = String.format(locale,"%05d", profile.dc);
				} else {
					dc_num = String.format(locale,"%3.3f", 1.0);
					dc_marker = "00010";
				}

				// Zero-padded fields: a bw of 168 becomes 00168, scope units print as 00001 or
				// 00002, and %+05.1f turns a zo of 0.5 into +00.5. zh is sent negated, and vl and
				// dsf must each hold at least six entries.
				String bp = String.format(locale, ":BP,%s,%s,%05.0f,%.3f,%.3f,%05.0f,%05.0f,%.3f,%+.2f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%05d,%+05.1f,%+05.1f,%.3f,%.3f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f",
						dc_num,
						dc_marker,
						profile.bw,
						profile.bd,
						profile.bl,
						profile.mv,
						profile.zr,
						profile.shi,
						profile.bt,
						profile.vl[0],
						profile.dsf[0],
						profile.vl[1],
						profile.dsf[1],
						profile.vl[2],
						profile.dsf[2],
						profile.vl[3],
						profile.dsf[3],
						profile.vl[4],
						profile.dsf[4],
						profile.vl[5],
						profile.dsf[5],
						scopeUnits(profile.scopeUnits),
						-profile.zh,
						profile.zo,
						profile.ssfV,
						profile.ssfH,
						environment.temperature,
						environment.pressure,
						environment.humidity,
						environment.windspeed,
						environment.winddirection,
						environment.azimuth,
						environment.latitude,
						Preferences.targetSpeed
				);
				if(gatt.GetHandler() instanceof ABSordRX) {
					BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(bp).getBytes());
				}
			}
		});
	}
	public void sendBC(final GunProfile profile) {
		BluetoothLeService.sendMessage(new BTEvent(":BC") {
			@Override
			public void run() {
				// Only a dc of 10 or more sends the table; a smaller dc still queues an event, but
				// it writes nothing.
				if (profile.dc >= 10) {
					// Sends the second column of rows 0 to 31, so DC needs at least 32 rows with
					// two or more columns each.
					String bc = String.format(Locale.US, ":BC,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f",
							profile.DC[0][1],
							profile.DC[1][1],
							profile.DC[2][1],
							profile.DC[3][1],
							profile.DC[4][1],
							profile.DC[5][1],
							profile.DC[6][1],
							profile.DC[7][1],
							profile.DC[8][1],
							profile.DC[9][1],
							profile.DC[10][1],
							profile.DC[11][1],
							profile.DC[12][1],
							profile.DC[13][1],
							profile.DC[14][1],
							profile.DC[15][1],
							profile.DC[16][1],
							profile.DC[17][1],
							profile.DC[18][1],
							profile.DC[19][1],
							profile.DC[20][1],
							profile.DC[21][1],
							profile.DC[22][1],
							profile.DC[23][1],
							profile.DC[24][1],
							profile.DC[25][1],
							profile.DC[26][1],
							profile.DC[27][1],
							profile.DC[28][1],
							profile.DC[29][1],
							profile.DC[30][1],
							profile.DC[31][1]);
					if (gatt.GetHandler() instanceof ABSordRX) {
						BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(bc).getBytes());
					}
				}
			}
		});
	}

	private int scopeUnits(int su) {
		// Scope unit codes 2, 3, 4, 7, 9, 10 and 11 map to 2 and every other code maps to 1; for
		// example, 8 gives 1 and 10 gives 2.
		return (su == 2 || su == 3 || su == 4 || su == 7 || (su >= 9 && su <= 11)) ? 2 : 1;
	}

}
