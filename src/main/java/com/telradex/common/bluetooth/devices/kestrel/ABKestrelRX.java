/*
 * Parses the text messages a Kestrel device sends over Bluetooth LE and turns them into app state.
 * Raw bytes enter through handleRX, which feeds them to a native decoder and hands each completed
 * message to parseRx. parseRx dispatches on the first token and writes fields inherited from
 * DeviceData, the static rangefinder settings, or the profile being downloaded. Downloading a
 * profile is a sequence of messages (AG, AU, AN, AP, AV, AM, AC, AS), and ACKs are sent back
 * through the active ABKestrelDevice along the way. Results reach the rest of the app through
 * broadcast intents and the shared static fields.
 */
package com.telradex.common.bluetooth.devices.kestrel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldGrabber;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ABKestrelRX extends DeviceData {
	
	static final int LO1 = 1;
	static final int LO2 = 2;
	static final int LO3 = 3;
	static final int MED1 = 4;
	static final int MED2 = 5;
	static final int MED3 = 6;
	static final int HI1 = 7;
	static final int HI2 = 8;
	static final int HI3 = 9;


	public static final int CIR = 1;
	static final int CIRP = 2;

	static final int GRID_OFF = 0;
	static final int GRID_FULL = 1;
	static final int GRID_HALF = 2;

	static final int SIGNAL_OFF = 0;
	static final int SIGNAL_ON = 1;

	/**
	 * Target-mode codes as the device reports them in the DS message; BEST is also the fallback
	 * when the device reports 0.
	 */
	public static final int AUTO = 10;
	public static final int BEST = 2;
	static final int FIRST = 3;
	static final int LAST = 1;

	/**
	 * Ranging-mode codes. Several share a value (ARCH and FOG are both 5, ABU and FULL both 3, ABE
	 * and XR both 4), so a number only has meaning together with the setting it came from.
	 */
	static final int ARCH = 5;
	static final int FOG = 5;
	public static final int ABU = 3;
	static final int FULL = 3;
	static final int ABE = 4;
	public static final int AMR = 1;
	static final int LOS = 2;
	static final int XR = 4;

	/**
	 * Sleep-time codes; SLEEP30 is the fallback when DS reports 0.
	 */
	public static final int SLEEP30 = 1;
	static final int SLEEP60 = 2;
	static final int SLEEP120 = 3;
	static final int SLEEP180 = 4;

	static final int POWER_MODE_LONG_RANGE = 0;
	static final int POWER_MODE_SAVE = 1;

	/**
	 * These settings are static, so every instance and the rest of the app share one copy; the DS
	 * handler overwrites them, and these initial values stand until it arrives.
	 */
	public static int rangefinder_brightness = 10;						// brightness setting
	public static int rangefinder_signal_meter = SIGNAL_ON;				// signal meter setting
	public static int rangefinder_milling_grid = GRID_FULL;				// milling grid setting
	public static int rangefinder_reticle_grid = GRID_OFF;				// reticle grid setting
	public static int rangefinder_reticle_mode = 2;						// reticle mode setting
	public static int rangefinder_target_mode = BEST;					// target mode setting
	public static int rangefinder_arrow_speed = 200;
	public static int rangefinder_mode = ABU;							// ranging mode setting
	public static int rangefinder_range_units = 2;						// range units setting
	public static int rangefinder_sleep_time = SLEEP180;				// sleep time setting
	/**
	 * Only this setting is volatile, so a write from one thread is visible to others without
	 * further locking.
	 */
	public volatile static int rangefinder_power_mode = POWER_MODE_LONG_RANGE;		// power mode setting
	
	/**
	 * Device identity strings start empty. DEV_FW must hold a number before an AP message arrives,
	 * because the AP handler parses it as a double.
	 */
	public static String DEV_MODEL = "";
	public static String DEV_HW = "";
	public static String DEV_FW = "";
	public static String DEV_BL = "";
		
	protected String rxString = "";
	/**
	 * Cleared by AB and A3 messages; nothing in this class sets it back to true.
	 */
	public boolean streaming = true;
	/**
	 * Must be true when the device answers a GN request, otherwise the GN reply is ignored; the GN
	 * and AS handlers clear it.
	 */
	public boolean isDownloading = false;
	/**
	 * Reset to zero whenever an acknowledgement-type message arrives.
	 */
	public int heartbeatPulses = 0;
	public ABKestrelType model = ABKestrelType.UNKNOWN;
	
	/**
	 * Static download state shared by the whole profile sequence: remoteProfiles collects finished
	 * profiles, downloadProfile is filled piece by piece, and remoteProfileSlot and
	 * remoteProfileCount tell the AS handler when the last profile has arrived.
	 */
	public static List<GPSTarget> remote_targets = new ArrayList<GPSTarget>();
	public static GPSTarget last_target = new GPSTarget();
	public static List<GunProfile> remoteProfiles = new ArrayList<GunProfile>();
	public static GunProfile downloadProfile = new GunProfile();
	public static int remoteProfileSlot = 0;
	public static int remoteProfileCount = 0;
	Context context;
	static String TAG = "ABKestrelRXs";

	/**
	 * The context is used for every broadcast this class sends, so it must be non-null.
	 */
	public ABKestrelRX(Context context) {
		this.context = context;
	}

	@Override
	public boolean handleRX(byte[] rx_bytes) {
		// Keeps a copy of the raw packet as text. ISO-8859-1 maps each byte to exactly one char,
		// so the string has the same length as the array and no byte is rejected.
		BluetoothLeService.rxStringRawCommunicationQueue = new String(rx_bytes, StandardCharsets.ISO_8859_1);
		// Bytes are fed one at a time. Whenever decode_byte returns 1 a message is complete, and
		// its text is fetched and parsed before the next byte, so one packet can yield several
		// messages.
		for(int i=0; i < rx_bytes.length; i++) {
			int result = ABKestrelDevice.jni.decode_byte(rx_bytes[i]);
			if(result == 1) {
				parseRx(ABKestrelDevice.jni.get_decoded_string());
			}
		}		
		// Always reports the packet as handled, whether or not a message was completed.
		return true;
	}
	
	public void parseRx(String _rx) {
		// Trimming first keeps leading whitespace out of the first token. An empty message still
		// makes the first nextToken throw NoSuchElementException.
		_rx = _rx.trim();
		Log.d(TAG, "Kestrel RX: " + _rx);
		
		// Both comma and space are delimiters and runs of them collapse, so empty fields are
		// dropped and every later field shifts left; every handler below counts positions on that
		// basis.
		StringTokenizer products = new StringTokenizer(_rx, ", ");
		String product = products.nextToken();
		

		if(product.equals(":AB")) {
			try {
				streaming = false;
				// The hold setting and range are read before converting, because
				// FieldGrabber.GetValue takes both; elevation and the two wind holds are then
				// converted in place from their received values.
				curHoldSetting = Integer.parseInt(products.nextToken());
				
				el = Double.parseDouble(products.nextToken());
				wd1 = Double.parseDouble(products.nextToken());
				wd2 = Double.parseDouble(products.nextToken());
				rng = Double.parseDouble(products.nextToken());
				el = FieldGrabber.GetValue(el, 14, curHoldSetting, true, rng);		
				wd1 = FieldGrabber.GetValue(wd1, 14, curHoldSetting, true, rng);		
				wd2 = FieldGrabber.GetValue(wd2, 14, curHoldSetting, true, rng);		
				ws1 = Double.parseDouble(products.nextToken());
				ws2 = Double.parseDouble(products.nextToken());
				wd = Double.parseDouble(products.nextToken());
				energy = Double.parseDouble(products.nextToken());
				velocity = Double.parseDouble(products.nextToken());
				// After the ten fixed fields, exactly 13 remaining tokens selects the layout that
				// reads only inclination. Any other count takes the longer layout, which skips
				// three fields and then reads inclination and azimuth.
				if(products.countTokens() == 13) {
					inc = Double.parseDouble(products.nextToken());
				}
				else {
					// skip three unused fields
					products.nextToken();
					products.nextToken();
					products.nextToken();
					inc = Double.parseDouble(products.nextToken());
					az = Double.parseDouble(products.nextToken());
				}
			}
			catch(Exception e) {}
			// Any parse failure above is swallowed, so the broadcast is sent even for a partial
			// message. Fields parsed before the failure keep their new values, and later ones keep
			// their old values.
			Intent intent = new Intent("KESTREL_WIND_RECEIVED");
			context.sendBroadcast(intent);
		}
		else if(product.equals(":AQ")) {
			// request for ACK for file communication
			((ABKestrelDevice)BluetoothLeService.activeDevice).sendAck();
		}
		else if(product.equals(":GN")) {
			// reponse to GN command
			if(products.countTokens() >= 1) {
				// The count is only acted on when a download was requested earlier. The flag is
				// cleared first, so a repeated GN reply does not trigger a second AD request; a
				// count of zero ends the request without downloading.
				int count = Integer.parseInt(products.nextToken().trim());
				// we got a response to our GN command earlier
				if(isDownloading) {
					isDownloading = false;
					if(count > 0) {
						// there are profiles to download
						((ABKestrelDevice)BluetoothLeService.activeDevice).sendAD();
					}
				}
			}
		}
		else if(product.equals(":AG")) {
			// response to AD command
			remoteProfiles = new ArrayList<GunProfile>();
			// The profile list is reset even when the count is missing or zero. Only a positive
			// count is stored and acknowledged, so with zero profiles no ACK goes back.
			if(products.countTokens() >= 1) {
				int count = Integer.parseInt(products.nextToken());
				if(count > 0) {
					remoteProfileCount = count;
					ABKestrelDevice device = (ABKestrelDevice)BluetoothLeService.activeDevice;
					com.telradex.common.Log.d(TAG, "received AG, sending ack back...");
					device.sendAck();
				}
			}
		}
		else if(product.equals(":AU")) {
			// beginning of buffered communication to download remote profile
			downloadProfile = new GunProfile();
			// Starts a fresh profile for the slot named here. The AN, AP, AV, AM and AC messages
			// that follow all write into this object until AS adds it to the list.
			remoteProfileSlot = Integer.parseInt(products.nextToken().trim());
			((ABKestrelDevice)BluetoothLeService.activeDevice).sendAck();
		}
		else if(product.equals(":AN")) {
			// profile name
			StringTokenizer st = new StringTokenizer(_rx, ",");
			// Skips the :AN tag. The tokenizer above splits on commas only, so a profile name
			// containing spaces stays one token.
			st.nextToken();
			downloadProfile.pro = st.nextToken();
			((ABKestrelDevice)BluetoothLeService.activeDevice).sendAck();
		}
		else if(product.equals(":AP")) {
			// ballistic data 1 and 2
			ABKestrelDevice device = ((ABKestrelDevice)BluetoothLeService.activeDevice);
		
			// Positions are fixed: nine scalar values, then six vl and dsf pairs. A missing token
			// throws NoSuchElementException, and because the ACK is sent last, the device then
			// gets no ACK for this part.
			downloadProfile.bc = Double.parseDouble(products.nextToken());
			downloadProfile.dc = Integer.parseInt(products.nextToken());
			downloadProfile.bw = Double.parseDouble(products.nextToken());
			downloadProfile.bd = Double.parseDouble(products.nextToken());
			downloadProfile.bl = Double.parseDouble(products.nextToken());
			downloadProfile.mv = Double.parseDouble(products.nextToken());
			
			downloadProfile.zr = Double.parseDouble(products.nextToken());
			downloadProfile.shi = Double.parseDouble(products.nextToken());
			downloadProfile.bt = Double.parseDouble(products.nextToken());
			
			downloadProfile.vl[0] = Double.parseDouble(products.nextToken());
			downloadProfile.dsf[0] = Double.parseDouble(products.nextToken());
			downloadProfile.vl[1] = Double.parseDouble(products.nextToken());
			downloadProfile.dsf[1] = Double.parseDouble(products.nextToken());
			downloadProfile.vl[2] = Double.parseDouble(products.nextToken());
			downloadProfile.dsf[2] = Double.parseDouble(products.nextToken());
			downloadProfile.vl[3] = Double.parseDouble(products.nextToken());
			downloadProfile.dsf[3] = Double.parseDouble(products.nextToken());
			downloadProfile.vl[4] = Double.parseDouble(products.nextToken());
			downloadProfile.dsf[4] = Double.parseDouble(products.nextToken());
			downloadProfile.vl[5] = Double.parseDouble(products.nextToken());
			downloadProfile.dsf[5] = Double.parseDouble(products.nextToken());
			
			// The first of these three integers is the scope-unit code. The other two are parsed
			// and discarded, which still throws NumberFormatException if they are not integers.
			int units = Integer.parseInt(products.nextToken());
			Integer.parseInt(products.nextToken());
			Integer.parseInt(products.nextToken());
		
			// map the device's scope units to the app's unit codes
			switch(units){
			// Codes 0 to 3 keep their value, 4 and any unknown code become 1, and 5 becomes 7; for
			// example, a device code of 5 is stored as 7.
			default:
				units = 1;
				break;
			case 0:
				units = 0;
				break;
			case 1:
				units = 1;
				break;
			case 2:
				units = 2;
				break;
			case 3:
				units = 3;
				break;
			case 4:
				units = 1;
				break;
			case 5:
				units = 7;
				break;
			}
			downloadProfile.scopeUnits = units;
			
			// Three more fields are skipped without being checked.
			products.nextToken();
			products.nextToken();
			products.nextToken();
		
			// zh and zo are read only when DEV_FW is above 1.12. For example, "1.13" reads both,
			// while "1.12" sets both to 0. An empty DEV_FW makes parseDouble throw
			// NumberFormatException.
			if(Double.parseDouble(DEV_FW) > 1.12) {
				String tempHeat = products.nextToken();
				if(tempHeat == null) return;
				downloadProfile.zh = Double.parseDouble(tempHeat);
				
				String zero = products.nextToken();
				if(zero == null) return;
				downloadProfile.zo = Double.parseDouble(zero);
			}
			else {
				downloadProfile.zh = 0;
				downloadProfile.zo = 0;
			}
			
			// The ACK is sent only after every field has parsed, so any failure above leaves this
			// part unacknowledged.
			device.sendAck();
		}
		else if(product.equals(":AV")) {
			// muzzle velocity versus temperature
			ABKestrelDevice device = ((ABKestrelDevice)BluetoothLeService.activeDevice);
			// The twelve values fill two rows of six. With one or no tokens left, the table keeps
			// its earlier values, but the ACK is sent either way.
			if(products.countTokens() > 1) {

				downloadProfile.mv_temp[0][0] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[0][1] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[0][2] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[0][3] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[0][4] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[0][5] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[1][0] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[1][1] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[1][2] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[1][3] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[1][4] = Double.parseDouble(products.nextToken());
				downloadProfile.mv_temp[1][5] = Double.parseDouble(products.nextToken());
			}
			device.sendAck();
		}
		else if(product.equals(":AM")) {
			// drag coefficient data
			ABKestrelDevice device = ((ABKestrelDevice)BluetoothLeService.activeDevice);
			if(products.countTokens() > 1) {
				// Exactly GunProfile.DCPTS values are read into column 0 of DC. Fewer tokens than
				// that throws before the ACK, and with one or none left the column is untouched
				// but still acknowledged.
				for(int i=0; i < GunProfile.DCPTS; i++) {
					downloadProfile.DC[i][0] = Double.parseDouble(products.nextToken());
				}
			}
			device.sendAck();
		}
		else if(product.equals(":AC")) {
			// continuation of drag coefficient data
			ABKestrelDevice device = ((ABKestrelDevice)BluetoothLeService.activeDevice);
			if(products.countTokens() > 1) {
				// Same guard and count as the AM handler, filling column 1 of DC instead.
				for(int i=0; i < GunProfile.DCPTS; i++) {
					downloadProfile.DC[i][1] = Double.parseDouble(products.nextToken());
				}
			}
			device.sendAck();
		}
		else if(product.equals(":AS")) {
			// finished receiving remote profile
			ABKestrelDevice device = ((ABKestrelDevice)BluetoothLeService.activeDevice);

			// The MV-temperature flag is set from whether AV data is present before copy() is
			// taken, marked for sync and added to the list.
			downloadProfile.setUseMVTemp(downloadProfile.hasMVTemp());
			GunProfile profile = (GunProfile)downloadProfile.copy();
			profile.shouldSync = true;
			remoteProfiles.add(profile);
			device.sendAck();
			
			// Slots count from zero, so slot + 1 equal to the announced count marks the last
			// profile. With a count of 3, slot 2 restarts streaming and heartbeat and broadcasts
			// completion, while slots 0 and 1 only broadcast progress such as 1 of 3.
			if((remoteProfileSlot + 1) == remoteProfileCount) {
				device.sendStartStreaming();
				device.sendHeartbeat();
				Intent intent = new Intent("KESTREL_DONE_RECEIVING");
				context.sendBroadcast(intent);
			}
			else {
				isDownloading = false;
				Intent intent = new Intent("KESTREL_PROFILE_RECEIVED");
				intent.putExtra("profiles_received", remoteProfileSlot+1);
				intent.putExtra("profiles_to_receive", remoteProfileCount);
				context.sendBroadcast(intent);
			}
		}
		else if(product.equals(":A1")) {
			// ballisitc, range data
			lastMV = Double.parseDouble(products.nextToken());
			lastBC = Double.parseDouble(products.nextToken());
			lastBW = Double.parseDouble(products.nextToken());
			lastBD = Double.parseDouble(products.nextToken());
		}
		else if(product.equals(":A2")) {
			// ballisitc, range data
			lastBL = Double.parseDouble(products.nextToken());
			lastZR = Double.parseDouble(products.nextToken());
			lastSHI = Double.parseDouble(products.nextToken());
			lastBT = Double.parseDouble(products.nextToken());			
		}
		else if(product.equals(":A3")) {
			// atmospheric data
			streaming = false;
			temp = Double.parseDouble(products.nextToken());
			pressure = Double.parseDouble(products.nextToken());
			humidity = Double.parseDouble(products.nextToken());
			latitude = Double.parseDouble(products.nextToken());
			lastPRO = products.nextToken();
		}
		else if(product.equals(":A5")) {
			// The received lead is negated and then subtracted from wd1, so wd1 grows by the
			// received value: 0.5 makes lead -0.5 and adds 0.5 to wd1. This adjusts the wind from
			// an earlier AB message, and a later AB overwrites wd1.
			lead = Double.parseDouble(products.nextToken()) * -1.0;		// lead
			sd = Double.parseDouble(products.nextToken());				// spin drift
			hCor = Double.parseDouble(products.nextToken());			// horizontal coriolis
			vCor = Double.parseDouble(products.nextToken());			// vertical coriolis
			adj = Double.parseDouble(products.nextToken());
			wd1 -= lead;
		}
		else if(product.equals(":AK") || product.equals(":TXT") || product.equals("ACK") || product.contains(":AS")) {
			// Any acknowledgement-type message resets no_ack_counter and heartbeatPulses to zero
			// and sets both ACK flags.
			no_ack_counter = 0;
			device_ack_received = true;
			ack_received = true;
			heartbeatPulses=0;
		}
		else if(product.equals(":NA")) {
			// A NACK sets nack_received and clears device_ack_received, but it leaves ack_received
			// and the counters as they were.
			nack_received = true;
			device_ack_received = false;
		}
		else if(product.equals(":CP")) {
			// calibration status
			if(verifyChecksum(_rx)) {
				// Both values are parsed and discarded, so even with a passing checksum,
				// non-integer fields throw NumberFormatException.
				Integer.parseInt(products.nextToken());
				Integer.parseInt(products.nextToken());		
			}
		}
		else if(product.equals(":EG")) {
			// atmospherics
			if(verifyChecksum(_rx)) {
				// EG also counts as an acknowledgement, but only when its checksum matches.
				temp = Double.parseDouble(products.nextToken());
				pressure = Double.parseDouble(products.nextToken());
				humidity = Double.parseDouble(products.nextToken());
				
				no_ack_counter = 0;
				ack_received = true;
				device_ack_received = true;
			}
		}
		else if(product.equals(":TO")) {
			// ambient temperature
			if(verifyChecksum(_rx)) {
				Integer.parseInt(products.nextToken());
				temp = Double.parseDouble(products.nextToken());
			}
		}
		else if(product.equals(":TS")) {
			// received a target from the Kestrel
			last_target = new GPSTarget();
			// last_target is replaced before the checksum test, so after a failed check it is a
			// blank target that is not added to remote_targets; the ACK fields are set either way.
			if(verifyChecksum(_rx)) {
				last_target.id = Integer.parseInt(products.nextToken());
				products.nextToken();
				products.nextToken();
				double range = Double.parseDouble(products.nextToken());
				double azimuth = Double.parseDouble(products.nextToken());
				double inclination = Double.parseDouble(products.nextToken());
				last_target.solution = new Solution();
				last_target.solution.range = range;
				last_target.solution.azimuth = azimuth;
				last_target.solution.inclination = inclination;
				// The solution and the source fields get the same range, azimuth and inclination;
				// the second and third fields are skipped.
				last_target.sourceSpeed = Double.parseDouble(products.nextToken()); 
				last_target.sourceAzimuth = azimuth;
				last_target.sourceInclination = inclination;
				last_target.sourceDistance = range;
				// A target counts as manual when azimuth or inclination is positive. For example,
				// 0 and 0 leave both flags false, and so does a negative azimuth with zero
				// inclination.
				if(azimuth > 0 || inclination > 0) {
					last_target.isManual = true;
					last_target.isManualTarget = true;
				}
				remote_targets.add(last_target);
			}		
			no_ack_counter = 0;
			ack_received = true;
			device_ack_received = true;
		}
		else if(product.equals(":MR") || product.equals(":WM")) {
			
		}
		else if(product.equals(":GI")) { // get hardware information (response)
			deviceID = products.nextToken();
		}
		else if(product.equals(":VR")) { // get firmware information (response)
			try {
				if(VerifyChecksum(_rx)) {
					// The first two fields are skipped; only the ID and name are kept.
					products.nextToken();
					products.nextToken();
					deviceID = products.nextToken();
					deviceName = products.nextToken();
				}
			}
			catch(NumberFormatException e) {
				com.telradex.common.Log.e(TAG, e);
			}		
		}
		else if(product.equals(":GK")) {
			// The key is stored before ProvisioningTask is started.
			device_key = Integer.parseInt(products.nextToken());
			com.telradex.common.Log.d("PROVISIONING", "Device is NOT properly provisioned... requesting a license...");
			new ProvisioningTask().execute("");
		}
		else if(product.equals(":SK")) {
			// phone parsed the GK and requested and received a license. observe the license
			device_solver_level = online_solver_level;
			// Preferences is updated, flagged with solver_changed and saved through saveSettings
			// right away.
			Preferences.solver_level = device_solver_level;
			Preferences.solver_changed = true;
			Preferences.instance.saveSettings();
		}
		// user requested the WIND+ datadump
		else if(product.equals(":A+")) {
			// The data dump is not sent from here. It is wrapped in a BTEvent tagged :DD and
			// passed to BluetoothLeService.sendMessage, which runs sendDataDump with false.
			BTEvent event = new BTEvent(":DD") {
				@Override
				public void run() {
					BluetoothLeService.mBluetoothLeService.sendDataDump(false);
				}
			};
			BluetoothLeService.sendMessage(event);
		}
		else if(product.equals(":DS")) { // kestrel response to ESDS (displat settings) command
			try {
				if(VerifyChecksum(_rx)) {
		     		// ESDS Command 
		     		rangefinder_mode = Integer.parseInt(products.nextToken());			// ranging mode
		     		rangefinder_target_mode = Integer.parseInt(products.nextToken());   // target first, last, of best
		     		rangefinder_brightness = Integer.parseInt(products.nextToken());    // brightness
		     		rangefinder_reticle_mode = Integer.parseInt(products.nextToken());	// reticle first, last, or best
		     		// Range units are written to both the static setting and
		     		// Preferences.range_units in one assignment.
		     		Preferences.range_units = rangefinder_range_units = Integer.parseInt(products.nextToken());		// yards or meters
		     		Integer.parseInt(products.nextToken());		// angle units
		     		products.nextToken();     // night vision
		     		products.nextToken();     // hide range
		     		products.nextToken();     // inverse color settings
		     		// These three integers are parsed and discarded. Their positions still matter,
		     		// because sleep time is the thirteenth field.
		     		Integer.parseInt(products.nextToken());
		     		Integer.parseInt(products.nextToken());
		     		Integer.parseInt(products.nextToken());
		     		rangefinder_sleep_time = Integer.parseInt(products.nextToken());       // sleep time
		     					     		
	     			
		     		// A value of 0 for any of these five settings is replaced by a default: mode
		     		// becomes AMR (1), target mode BEST (2), brightness 10, reticle mode LAST (1)
		     		// and sleep time SLEEP30 (1). A parse failure above skips these defaults but
		     		// leaves earlier fields updated.
		     		if(rangefinder_mode == 0) {
		     			rangefinder_mode = AMR;
		     			com.telradex.common.Log.w("DeviceData", "Invalid rangefinder mode detected.");
		     		}
		     		if(rangefinder_target_mode == 0) {
		     			rangefinder_target_mode = BEST;
		     			com.telradex.common.Log.w("DeviceData", "Invalid rangefinder target mode detected.");
		     		}
		     		if(rangefinder_brightness == 0) {
		     			rangefinder_brightness = 10;
		     			com.telradex.common.Log.w("DeviceData", "Invalid rangefinder brightness mode detected.");
		     		}
		     		if(rangefinder_reticle_mode == 0) {
		     			rangefinder_reticle_mode = LAST;
		     			com.telradex.common.Log.w("DeviceData", "Invalid rangefinder reticle mode detected.");
		     		}
		     		if(rangefinder_sleep_time == 0) {
		     			rangefinder_sleep_time = SLEEP30;
		     			com.telradex.common.Log.w("DeviceData", "Invalid rangefinder sleep time detected.");
		     		}
				}
			}
			catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Recomputes the two-hex-digit checksum at the end of a message. All chars except the last
	 * three are XORed together, then XORed with 13 and 0xab, formatted as two uppercase hex digits
	 * and compared with the final two chars. For "AB,A5": 0x41 ^ 0x42 = 0x03, ^ 13 = 0x0E, ^ 0xab
	 * = 0xA5, which matches. Lowercase hex never matches, and a string shorter than two chars
	 * makes substring throw.
	 */
	public boolean VerifyChecksum(String _theString) {
		int i;
		int hc = 0;
		int line_checksum = 0;
		for(i=0; i < _theString.length()-3; i++) {
			hc ^= (int)_theString.charAt(i);
		}		 		
		hc ^= 13;
		hc ^= 0xab;
		
		String checksumStr2 = String.format(Locale.US, "%02X", hc);
		String rxChecksum = _theString.substring(_theString.length()-2);		
		if(checksumStr2.equals(rxChecksum))
		 	line_checksum = 1;
		else {
			com.telradex.common.Log.v(TAG, "Checksum error - Expected Checksum " + checksumStr2);
		}
		return line_checksum!=0;
	}

	/**
	 * sets the current model and sets the solver level accordingly 
	 * @param newModel - the new model type
	 */
	public void setModel(ABKestrelType newModel) {
		model = newModel;
		// The solver level is set before the broadcast, so receivers of
		// DEVICE_LICENSE_LEVEL_CHANGE can read the new level.
		device_solver_level = model.getLicenseLevel();
		Intent intent = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
		context.sendBroadcast(intent);
	}
	
	
}
