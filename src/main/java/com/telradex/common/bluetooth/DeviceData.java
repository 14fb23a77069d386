/*
 * Reassembles the text stream from a Bluetooth device into messages that start with a colon and
 * end with a carriage return, and decodes each one into process-wide static fields that the rest
 * of the app reads. handleRX buffers bytes in BluetoothLeService.rxString and passes each complete
 * line to parseRxData. parseRxData first offers the line to registered BTMessageHandler objects;
 * otherwise it dispatches on the leading token, checking a checksum for several message types.
 * Decoded values update these statics, Preferences and the Globals refresh flags, and most paths
 * end with a broadcast through the Context given to SetContext. A :GK message can start
 * ProvisioningTask, which asks a provisioning server for a solver level and, through
 * handleLicenseResponse, sends a new key to the device when the levels differ.
 */
package com.telradex.common.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telradex.common.Globals;
import com.telradex.common.Preferences;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTMessageHandler;
import com.telradex.common.model.MetaDataCallback;
import com.telradex.common.model.MetaDataField;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DeviceData extends BluetoothRX {

	/**
	 * Placeholder ID held until a :GI message arrives; CheckLicense skips the server while
	 * deviceID still equals it.
	 */
	public static final String DEFAULT_DEVICE_ID = "---------";

	/**
	 * Every broadcast in this class goes through this Context; while it is null, parsing still
	 * updates fields but no broadcast is sent.
	 */
	private static Context	activeContext;
    public static void 		SetContext(Context c) {
        activeContext = c;
    }

    /**
     * Clears the context only if the caller is the one currently set, so an older component
     * releasing late cannot drop a newer component's context.
     */
    public static void 		ReleaseContext(Context c) {
        if (activeContext == c)
            activeContext = null;
    }
    public static ABSupportedDevice GetDevice(){
    	// Looks up the entry whose id equals the last device_type from :BS; returns null if none
    	// is registered.
    	ABSupportedDevice result = DeviceService.getDeviceByType(device_type);
    	return result;
    }
    
    /**
     * Zeroes the ballistic solution values, both those from :AB and those from laser shots.
     */
    public static void 		clearSolution(){
    	DeviceData.wd1 = 0;
    	DeviceData.el = 0;
    	DeviceData.lrf_velocity = 0;
    	DeviceData.lrf_reme = 0;
    	DeviceData.lrf_tof = 0;
    	DeviceData.lrf_range = 0;
    	DeviceData.rng = 0;
    	DeviceData.az = 0;
    	DeviceData.inc = 0;
    }
    
	// message handlers
	public static List<BTMessageHandler> handlers = Collections.synchronizedList(new ArrayList<BTMessageHandler>());
	
	/**
	 * Reset to zero by both :AK and :BS.
	 */
	public static int no_ack_counter = 0;

	/**
	 * Filled from the first :AB field, or copied from scope_units when a :SL laser shot arrives.
	 */
	public static int curHoldSetting;

	public static double temp = 59.0;
	public static double pressure = 29.92;
	public static double humidity = 50.0;
	public static double latitude = 40.0;
	public static double az = 0;

	/**
	 * Volatile because range is written on the receive path and read from other threads; set by
	 * :AB, :ST and :SL.
	 */
	public static volatile double rng = 0;

	
	/**
	 * Defaults to 1 until a :BS status message supplies the device's value.
	 */
	public static int scope_units = 1;
	
	public static boolean device_ack_received = false;
	public static boolean nack_received = false;
	public static boolean ack_received = false;

	/**
	 * Replaced by the :GI token and mirrored into Preferences.deviceID.
	 */
	public static String deviceID = DEFAULT_DEVICE_ID;
	public static int device_sw_version = 0;
	public static int device_ab_version = 0;
	public static String device_fw_version = "";
	public static int device_type;
	public static int range_mode;
	public static int device_mode;
	public static int range_units;
	public static int reticle_mode;
	public static int brightness;
	public static int lrf_mode;
	
	public static String lastPRO;
	public static double lastBC = 0;

	public static double lastSHI = 0;
	public static double lastZR = 0;
	public static double lastMV = 0;
	public static double lastBW = 0;
	public static double lastBL = 0;
	public static double lastBT = 0;
	public static double lastBD = 0;
	
	// solver params received from BT hardware
	public static double lrf_range;
	public static double lrf_elevation;
	public static double lrf_windage;
	public static double lrf_tof;
	public static double lrf_reme;
	public static double lrf_velocity;
	/**
	 * Key received with :GK; online_key is the one parsed from the provisioning server reply.
	 */
	public static long device_key;
	public static long online_key;
	/**
	 * Solver level reported by the device through :GK or :SK; compared against online_solver_level
	 * in handleLicenseResponse.
	 */
	public static int device_solver_level;
	public static int online_solver_level;
	
	// solver params received from application
	public static double el = 0;
	public static double wd = 0;
	public static double wd1 = 0;
	public static double wd2 = 0;
	public static double hCor = 0;
	public static double vCor = 0;
	public static double sd = 0;
	public static double velocity = 0;
	public static double adj = 0;
	public static double energy = 0;
	public static double alt;
	public static double lead;
	public static int ou = 0;
	
	public static double inc = 0;

	public static String deviceName = "";

	public static boolean syncFailed = false;
	
	public static int 	licenseLevel1Int = 0;
	public static int 	licenseLevel2Int = 0;
	public static int 	licenseLevel3Int = 0;
	public static int 	licenseLevel4Int = 0;
	
	// external parser
	@Override
	public boolean handleRX(byte data[]) {
		
		// save raw block of data
		BluetoothLeService.rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);


		// fill data one byte at a time
		boolean messageParsed = false;
		// Bytes outside ASCII letters, digits, CR and the listed punctuation are dropped;
		// non-ASCII bytes are negative as Java bytes, so they never pass the alphabetic or digit
		// tests.
		for (byte b : data) {
			
			if (!Character.isAlphabetic(b) && !Character.isDigit(b) && b != 13 && b != ':' && b != '+' && b != '-' && b != ' ' && b != ',' && b != '.') {
				continue;
			}

			// A colon always restarts the buffer, so a fragment left from a broken message is
			// discarded; for example ":AK" followed by CR yields the string ":AK", because the CR
			// itself is never appended.
			if(b == ':'){	
				// start of a new message
				BluetoothLeService.rxString = ":";
			}else if (b == 13) {
				// message is complete, parse it
				parseRxData(BluetoothLeService.rxString);
				
				messageParsed = true;
			}else{
				BluetoothLeService.rxString += String.format("%c", b);	
			}
		}
		
		// True if at least one CR in this block completed a message, even if that message was
		// later rejected.
		return messageParsed;
	}
	
	
	public static void parseRxData(String messageType_message) {	// Handler for msgs received from backplane
		Log.d("DeviceDataRX", "devicedata RX: "+messageType_message);
		
		StringTokenizer str;
		boolean bHandledByCustomEventHandler = false;
		// Both comma and space act as separators, so ":ST,120.5,30" gives the tokens ":ST",
		// "120.5" and "30".
		str = new StringTokenizer(messageType_message, ", ");

		if (!str.hasMoreTokens()) {
			return;
		}
		String messageType = str.nextToken();
				
		
		// The first matching handler that returns true takes over; the built-in parsing below is
		// then skipped, but the RX broadcast at the end is still sent.
		if(handlers.size()>0){
			for (BTMessageHandler h : handlers) {
				
				if(h.type.equals(messageType)){
					bHandledByCustomEventHandler = h.run(messageType_message);
					
					if(bHandledByCustomEventHandler)
						break;
				}
			}
		}
		
		if(!bHandledByCustomEventHandler){
			try {
			
			// The :AB through :RA checks are separate if statements, while :NA begins an else-if
			// chain, so a type is matched once whichever group it falls in.
			if (messageType.equals(":AB")) {	// Calculated Solution 
	
				if (!verifyChecksum(messageType_message)) {
					return;
				}
					
					// A short :AB message leaves the fields read so far updated, and the inner
					// catch means the RX broadcast still goes out.
					try {
					curHoldSetting = Integer.parseInt(str.nextToken());
					el = Double.parseDouble(str.nextToken()); // elevation angle, degrees
					wd1 = Double.parseDouble(str.nextToken()); // left->right windage
					wd2 = Double.parseDouble(str.nextToken());
					rng = Double.parseDouble(str.nextToken()); // range
					ws1 = Double.parseDouble(str.nextToken());
					ws2 = Double.parseDouble(str.nextToken());
					// Dividing by 30 turns degrees into clock positions, for example 90 degrees
					// gives 3.0.
					wd = Double.parseDouble(str.nextToken()) / 30; // wind direction in degrees, /30 gives the clock direction
					energy = Double.parseDouble(str.nextToken()); // energy
					velocity = Double.parseDouble(str.nextToken()); // velocity of bullet at target
					inc = Double.parseDouble(str.nextToken());// inclination angle in DEGREES
					str.nextToken(); // skip
					str.nextToken(); // skip
					// The earlier inc value is overwritten by the token three places later, so
					// only that later value is kept.
					inc = Double.parseDouble(str.nextToken());// inclination angle in DEGREES
	
				} catch (Exception ignored) {
				}
			}
			
			if (messageType.equals(":AI")) {// Inclination Angle  
	
				inc = Double.parseDouble(str.nextToken());// inclination angle in DEGREES
			}
	
			
			if (messageType.equals(":ST")) {// Range ST stadiametric 
				
				rng = Double.parseDouble(str.nextToken()); 
				az = Double.parseDouble(str.nextToken());
				
			}
			
			if (messageType.equals(":AK")) {// acknowledge
				
				no_ack_counter = 0;
				
				ack_received = true;
				device_ack_received = true;
				

			}
		
			if (messageType.equals(":RA")) {
				
				// A :RA message from the device disconnects the BLE link.
				BluetoothLeService.mBluetoothLeService.disconnect();

			}
			if (messageType.equals(":NA")) {// acknowledge fail
				device_ack_received = false;
				nack_received = true;

			}else if (messageType.equals(":BS")) {
				
				if (!verifyChecksum(messageType_message)) {
					return;
				}
				
				// The nine :BS fields must arrive in this order; a missing one throws into the
				// outer catch, which returns before the RX broadcast.
				device_type = Integer.parseInt(str.nextToken());// device type
				range_mode = Integer.parseInt(str.nextToken());// range mode
				device_mode = Integer.parseInt(str.nextToken());// scope mode
				range_units = Integer.parseInt(str.nextToken());// range units
				scope_units = Integer.parseInt(str.nextToken());// scope units
				reticle_mode = Integer.parseInt(str.nextToken());// reticle mode
				brightness = Integer.parseInt(str.nextToken());// brightness
				lrf_mode = Integer.parseInt(str.nextToken());// lrf mode
				gun_option_replacement = Integer.parseInt(str.nextToken());//gun_option_replacement
				
				
				// Besides storing settings, :BS marks the link as connected and acknowledged and
				// requests a settings and reticle refresh.
				BluetoothLeService.rx_lrf_data_dump = true;
				Preferences.range_units = range_units;
				
				
				BluetoothLeService.btConnected = true;
				ack_received = true;
				no_ack_counter = 0;
					
				
				Globals.settings_refresh_needed = true;
				Globals.refresh_reticle = true;
				
			}else if (messageType.equals(":SL")) {// Laser Shot Data 
				
				if (!verifyChecksum(messageType_message)) {
					return;
				}
				
				// The laser shot updates both the lrf_ copies and the working solution fields
				// (rng, el, wd1) at once.
				lrf_range = rng = Double.parseDouble(str.nextToken());
				ou = Integer.parseInt(str.nextToken());
				curHoldSetting = scope_units;
				el = lrf_elevation = Double.parseDouble(str.nextToken());
				wd1 = lrf_windage = Double.parseDouble(str.nextToken());
				lrf_tof = Double.parseDouble(str.nextToken());
				lrf_reme = Double.parseDouble(str.nextToken());
				lrf_velocity = Double.parseDouble(str.nextToken());
	
				// optional trailing fields
				try{
					// One token is skipped, then inc and az are read; if they are absent the
					// exception is swallowed and the previous inc and az values stay.
					str.nextToken();
					inc = Double.parseDouble(str.nextToken());
					az = Double.parseDouble(str.nextToken());
				}catch(Exception ignored){}
				
				Globals.refresh_reticle = true;
				
			}else if (messageType.equals(":GS")) {
				
				if (!verifyChecksum(messageType_message)) {
					return;
				}
				
				temp = Double.parseDouble(str.nextToken());
				pressure = Double.parseDouble(str.nextToken());
				
				// The two tokens after pressure are skipped before azimuth.
				str.nextToken();
				str.nextToken();
				az = Double.parseDouble(str.nextToken());
				
				ws1 = Double.parseDouble(str.nextToken()); // crosswind speed
				wd = Double.parseDouble(str.nextToken()) / 30; // Wind direction Degrees
	
				// Send sensor update
				if (activeContext != null) {
					Intent i = new Intent();
					i.setAction("com.ab.broadcast.SENSOR_UPDATED");
					activeContext.sendBroadcast(i);
				}
				
			}else if (messageType.equals(":GK")) {
				
				if (!verifyChecksum(messageType_message)) {
					return;
				}
				
				try {
	
					DeviceData.device_key = Long.parseLong(str.nextToken());
					DeviceData.device_solver_level = Integer.parseInt(str.nextToken());
					
					
					// This format has no explicit Locale, unlike the one in handleLicenseResponse,
					// which uses Locale.US.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					String currentDate = dateFormat.format(new Date());
					
					//set the last refresh date
					Preferences.last_login = currentDate;
					
					// A stored level of 0 counts as not yet known, so only a change from a known
					// nonzero level raises solver_changed and the SOLVER_CHANGED broadcast.
					if(Preferences.solver_level != 0 && Preferences.solver_level != DeviceData.device_solver_level){						
						Preferences.solver_changed = true;
						
						if (activeContext != null) {
	
							Intent i = new Intent();
							i.setAction("com.ab.broadcast.SOLVER_CHANGED");
							activeContext.sendBroadcast(i);
	
						}
					}
					
					Preferences.solver_level = DeviceData.device_solver_level;
					Preferences.instance.saveSettings();
					
					// With the placeholder ID still stored, the first test is false, so the task
					// starts only if the ID also fails to contain Preferences.deviceID.
					if(!DeviceData.deviceID.contains("---") || !DeviceData.deviceID.contains(Preferences.deviceID)){
	
						// Call the async server check
					    ProvisioningTask vc = new ProvisioningTask();
	
					    // The server check runs on AsyncTask's background thread; its result is
					    // applied in handleLicenseResponse, not returned here.
					    vc.execute("");
						
					}
				
				} catch (Exception e) {//malformed packet
					Log.d(":GK", String.valueOf(e.getLocalizedMessage()));
				}
				
				//update the icons, so we account for solver change
				Globals.refresh_reticle = true;
				
			}else if (messageType.equals(":SK")) {
				
				// Unlike :GK, this message has no checksum check, sends no SOLVER_CHANGED
				// broadcast, and does not start provisioning.
				DeviceData.device_solver_level =  Integer.parseInt(str.nextToken());
				
				if(Preferences.solver_level != 0 && Preferences.solver_level != DeviceData.device_solver_level){
					Preferences.solver_changed = true;
				}
						
				Preferences.solver_level = DeviceData.device_solver_level;
				Preferences.instance.saveSettings();
				
				//update the icons, so we account for solver change
				Globals.refresh_reticle = true;
				
				
			}else if (messageType.equals(":GI")) {// Device identification
				
				DeviceData.deviceID = str.nextToken();
	
				Preferences.deviceID = DeviceData.deviceID;
				
				Preferences.instance.saveSettings();
				
			} else if (messageType.equals(":VR")) {//:VR,CCCC,CCCC
				try {
					//FWVER, ABVER
					DeviceData.device_sw_version = Integer.parseInt(str.nextToken());
					// The firmware string is just the decimal form of the first :VR number.
					DeviceData.device_fw_version = String.valueOf(DeviceData.device_sw_version);

			    	DeviceData.device_ab_version = Integer.parseInt(str.nextToken());
					
			    	//store the results
					if(MetaDataManager.instance != null){
						MetaDataField[] myMetadataArray 
							= {new MetaDataField("SW_VERSION", String.valueOf(DeviceData.device_sw_version))
							, new MetaDataField("AB_VERSION", String.valueOf(DeviceData.device_ab_version))};
					
						// The metadata is stored under the current deviceID, so a :GI received
						// earlier determines the key.
						MetaDataManager.instance.setMetadata(DeviceData.deviceID, myMetadataArray, new MetaDataCallback() {
							
							@Override
							public void onComplete(MetaDataField[] fields) {			
								Log.i("MetaData", "Saved");
							}
						});						
					}
					
					
					if (activeContext != null) {
						String action = "com.ab.broadcast.ACTION_GET_FIRMWAREVERSION";
	
						Intent i = new Intent();
						//Broadcast send the online data to UI
						i.setAction(action);
						activeContext.sendBroadcast(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else if (messageType.equals(":A+")) {
				// Queues a :DD event rather than sending directly; when it runs, the data dump is
				// skipped while a speed tracker is connected.
				BluetoothLeService.sendMessage(new BTEvent(":DD") {
					@Override
					public void run() {
						if(!BluetoothLeService.isSpeedtrackerConnected){
							BluetoothLeService.mBluetoothLeService.sendDataDump(false);
						}
					}
					
				});
				
			} else if (messageType.equals(":WU")) {
				// The first wind field is skipped; unlike :AB and :GS, wd is stored here as
				// received, without the division by 30.
				str.nextToken();
				ws1 = Double.parseDouble(str.nextToken());
				ws2 = Double.parseDouble(str.nextToken());
				wd = Double.parseDouble(str.nextToken());
				
				if (activeContext != null) {
					
						Intent i = new Intent("CALYPSO_WIND_RECEIVED");
						activeContext.sendBroadcast(i);
				}else{
					Log.d("parse", "unable to broadcast");
				}
				
			}
			} catch (NoSuchElementException | NumberFormatException e) {
				Log.d("DeviceDataRX", "malformed message: " + messageType_message);
				return;
			}
		}
				
				
		// Each message that survives the checks and parsing above is broadcast with its type and
		// full text, including those taken by custom handlers.
		if (activeContext != null) {

			Intent i = new Intent();
			//Broadcast send the data to UI
			i.setAction("com.ab.broadcast.RX");
			i.putExtra("messageType", messageType);
	
			i.putExtra("message", messageType_message);

			activeContext.sendBroadcast(i);
		}

	}

	/**
	 * Returns false for null or very short input. The checksum is the last two characters of the
	 * message; they are compared with two hex digits computed from the rest.
	 */
	public static boolean verifyChecksum(String messageType_message) {

		if (messageType_message == null || messageType_message.length() < 2) {
			Log.v("RxData", "Checksum error");
			return false;
		}

		// get new checksum
		int cs = 0;
		// XORs every character except the last three, so the character just before the two
		// checksum digits is left out.
		for (int i = 0; i < messageType_message.length() - 3; i++) {
			cs = cs ^ messageType_message.charAt(i);
		}

		// The running XOR is combined with CR and 0xab before formatting; for example cs 0x20
		// gives 0x20^0x0D = 0x2D, then 0x2D^0xAB = 0x86, so "86" must match the last two
		// characters.
		String c = String.format("%02X\r", cs^'\r'^0xab);

		// get checksum to test
		String calced_checksum = messageType_message.substring(messageType_message.length() - 2);

		// check if rx and calculated checksums match
		if(!(c.contains(String.format("%c%c", calced_checksum.charAt(0), calced_checksum.charAt(1))))) {
			Log.v("RxData", "Checksum error");
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Runs CheckLicense off the main thread; the result string is always empty and not used.
	 */
	public static class ProvisioningTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			return CheckLicense();
		}

		/**
		 * Always returns an empty string; its effect is through the DeviceData fields, Preferences
		 * and the device commands sent from handleLicenseResponse.
		 */
		public static String CheckLicense() {
			if(DeviceData.deviceID.equals(DEFAULT_DEVICE_ID))
				return "";
			
			String response;
			ProvisioningHttpClient t = new ProvisioningHttpClient();

			response = t.getProvisioningData();
			if(response != null) {
				try {
					Log.d("PROVISIONING", "----> SERVER RESPONDED");
					// The reply is split on commas and line breaks: the first token is the online
					// key and the second is a license description, matched without regard to case.
					StringTokenizer str = new StringTokenizer(response, ",\r\n");
					
					DeviceData.online_key = Long.parseLong(str.nextToken());
					String line = str.nextToken();
					
					// Order matters: "locked ultra" must be tested before the plain "ultra" test,
					// which would also match it.
					if(line.toLowerCase().contains("abcomms"))
						DeviceData.online_solver_level = 1;
					else if(line.toLowerCase().startsWith("locked ultra")) {
						// Send unlocked command to current device ID
						ProvisioningHttpClient t1 = new ProvisioningHttpClient();
						String pid = "TRACK"+DeviceData.deviceID;
						if(t1.updateLicense(pid, "Unlocked+Ultralight", "Acme-Unlocked-Ultralight", "Acme001", "Acme")) {
	
							// Send ultra command to old ID
							ProvisioningHttpClient t2 = new ProvisioningHttpClient();
							pid = DeviceData.deviceID;
							t2.updateLicense(pid, "Ultralight", "Acme-Ultralight", "Acme001", "Acme");
							
							// Check if new solver has been applied successfully
							ProvisioningHttpClient t0 = new ProvisioningHttpClient();
							// After both license updates the server is queried again; only a
							// readable key in that reply sets level 2 and applies it at once.
							String response0 = t0.getProvisioningData();
							if(response0 !=null) {
								try {
									Log.d("PROVISIONING", "----> SERVER RESPONDED");
									StringTokenizer str0 = new StringTokenizer(response0, ",\r\n");
									DeviceData.online_key = Long.parseLong(str0.nextToken());
									DeviceData.online_solver_level = 2;
									handleLicenseResponse();
								} catch (Exception ignored) {
								}
							}
						}
					} else if(line.toLowerCase().contains("ultra"))
						DeviceData.online_solver_level = 2;
					else if(line.toLowerCase().contains("sports"))
						DeviceData.online_solver_level = 3;
					else if(line.toLowerCase().contains("elite"))
						DeviceData.online_solver_level = 4;
					else if(line.toLowerCase().contains("plus"))
						DeviceData.online_solver_level = 5;
					else
						DeviceData.online_solver_level = 0;
					
					// Runs for every branch; in the locked branch online_solver_level keeps its
					// earlier value unless the re-check above set it.
					handleLicenseResponse();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return "";
		}
		
		public static void handleLicenseResponse() {
			// updated date of last refresh
			Preferences.last_login = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
			Preferences.date_expired = false;
			// When the server level differs from the device level, the online key is sent to the
			// device, its ID is requested again, and the device level is set to match, so a repeat
			// call with the same levels only saves settings.
			if(DeviceData.online_solver_level != DeviceData.device_solver_level) {
				BluetoothLeService.mBluetoothLeService.sendLicenseKey(DeviceData.online_key);
				
				BluetoothLeService.mBluetoothLeService.getABDeviceID();
					
				Preferences.solver_changed = true;
				DeviceData.device_solver_level = DeviceData.online_solver_level;
				
				if(Preferences.instance != null) {
					Preferences.instance.saveSettings();
				}
				if(DeviceData.activeContext != null) {
					Intent i = new Intent();
					i.setAction("com.ab.broadcast.SOLVER_CHANGED");
					DeviceData.activeContext.sendBroadcast(i);
				}
			}
			else {
				if(Preferences.instance != null) {
					Preferences.instance.saveSettings();
				}
			}
		}
	
	}
	
	/**
	 * Last of the nine :BS fields.
	 */
	public static int gun_option_replacement;

	/**
	 * Written by :AB, :GS (crosswind speed) and :WU.
	 */
	public static double ws1;

	/**
	 * Written by :AB and :WU.
	 */
	public static double ws2;
	
}
