/*
 * Handles text traffic with a Sig rangefinder over Bluetooth LE: it rebuilds incoming replies,
 * parses them, and queues outgoing commands. handleRX filters raw bytes into a line in rxString
 * that starts at ':' and ends at a carriage return. parseSigRx then branches on the first token
 * and updates the fields inherited from DeviceData, the static rangefinder_* settings, Preferences
 * or the active gun profile, announcing several results through broadcast Intents. Each send
 * method wraps a command in a BTEvent handed to BluetoothLeService.sendMessage, and the event's
 * run method calls the service. The static license checks fold a key string into an int and
 * compare it with device_key, which a :GK reply sets.
 */
package com.tellelio.appliedballistics.rxhandlers;

import android.content.Context;
import android.content.Intent;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.managers.DeviceSyncManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * DeviceData supplies the fields this handler fills (el, rng, temp, the ack flags, device_key and
 * others); the Context is needed for every broadcast and the DeviceSyncManager for the :CP profile
 * check.
 */
public class SigSauerRx extends DeviceData {

    static String TAG = "SigSauerRx";

    /**
     * Sleep-time codes; a value of 0 is replaced with SLEEP30, both when a :DS reply is parsed and
     * before settings are sent.
     */
    public static final int SLEEP30 = 1;
    static final int SLEEP60 = 2;
    static final int SLEEP120 = 3;
    static final int SLEEP180 = 4;

    static final int LO1 = 1;
    static final int LO2 = 2;
    static final int LO3 = 3;

    static final int MED1 = 4;
    static final int MED2 = 5;
    static final int MED3 = 6;

    static final int HI1 = 7;
    static final int HI2 = 8;
    static final int HI3 = 9;

    static final int SIGNAL_OFF = 0;
    static final int SIGNAL_ON = 1;

    /**
     * Target-mode codes; a value of 0 is replaced with BEST in the same two places.
     */
    static final int LAST = 1;
    public static final int BEST = 2;
    static final int FIRST = 3;

    static final int FOG = 5;
    public static final int AMR = 1;

    static final int ARCH = 5;
    static final int ABE = 4;

    /**
     * Reticle-mode codes; a value of 0 is replaced with CIR.
     */
    public static final int CIR = 1;
    static final int CIRP = 2;
    static final int XR = 4;
    static final int FULL = 3;

    static final int LOS = 2;

    public static final int ABU = 3;
    public static final int AUTO = 10;

    static final int GRID_OFF = 0;
    static final int GRID_HALF = 2;
    static final int GRID_FULL = 1;

    static final int POWER_MODE_LONG_RANGE = 0;
    static final int POWER_MODE_SAVE = 1;

    DeviceSyncManager deviceSyncManager = null;
    Context context;

    /**
     * The rangefinder_* statics are shared by every instance and hold the settings last read from
     * a :DS reply or about to be sent by sendSigRangefinderSettings; the initial values stand
     * until the first :DS reply arrives.
     */
    public static volatile int rangefinder_power_mode = POWER_MODE_LONG_RANGE; // indicate current power mode, whether "long range" or "save power"
    public static int rangefinder_sleep_time = SLEEP180;
    public static int rangefinder_brightness = 10;
    public static int rangefinder_signal_meter = SIGNAL_ON;
    public static int rangefinder_target_mode = BEST;
    public static int rangefinder_reticle_grid = GRID_OFF;
    public static int rangefinder_milling_grid = GRID_FULL;
    public static int rangefinder_arrow_speed = 200;
    public static int rangefinder_range_units = LOS;
    /**
     * A value of 0 here is replaced with AMR on parse and before sending.
     */
    public static int rangefinder_mode = 3;
    public static int rangefinder_reticle_mode = CIRP;

    /**
     * Kept between handleRX calls so a line split over several notifications is rebuilt; a ':'
     * byte restarts it, so each parsed line begins with the colon.
     */
    protected String rxString = "";

    public SigSauerRx(Context context, DeviceSyncManager deviceSyncManager) {
        this.context = context;
        this.deviceSyncManager = deviceSyncManager;
    }

    @Override
    public boolean handleRX(byte[] data) {
        // ISO-8859-1 maps each byte to exactly one char, so this copy keeps the raw bytes
        // unchanged.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);

        // Data from a device the manager does not count as Sig is dropped before it reaches
        // rxString, and the call reports nothing parsed.
        if (!ABMobile.sigSauerManager.isSigDevice()) {
            Log.e("SigRX", String.format(Locale.US, "Device responded as not a SIG device: %s", BluetoothLeService.rangefinderName));
            return false;
        }

        boolean parsed = false;
        // Only letters, digits, CR and the listed punctuation pass, so bytes such as LF are
        // dropped; bytes above 0x7F become negative ints and fail both character tests. Example:
        // ":AK\r" builds ":", ":A", ":AK", then the CR parses ":AK".
        for (byte b : data) {
            if (Character.isAlphabetic(b) ||
                    Character.isDigit(b) ||
                    b == 0x0D || // <CR>
                    b == 0x3A || // :
                    b == 0x2B || // +
                    b == 0x2D || // -
                    b == 0x20 || // space
                    b == 0x2C || // ,
                    b == 0x2E) { // .

                if (b == 0x3A) {
                    rxString = ":";
                } else if (b == 0x0D) {
                    parseSigRx(rxString);
                    parsed = true;
                } else {
                    // Every other accepted byte is appended as one character.
                    rxString += String.format(Locale.US, "%c", b);
                }
            }
        }
        // True when at least one carriage return completed a line in this chunk.
        return parsed;
    }

    public void parseSigRx(String rx_buffer_string) {
        android.util.Log.d("SIGRx", "sigSauer RX: " + rx_buffer_string);

        // Commas and spaces are both delimiters, so adjacent separators collapse and an empty
        // field vanishes, shifting every later field by one.
        StringTokenizer st = new StringTokenizer(rx_buffer_string, ", ");
        String cmd = st.nextToken();

       // A ballistics dump is accepted only when the line's checksum matches.
       if (cmd.equals(":AB")) {
            // Handle a ballistics dump
            // - see rangefinder manual for details

            if (!verifyChecksum(rx_buffer_string)) {
                return;
            }

            try {
                // The count is taken after the command token is consumed. Exactly 12 remaining
                // tokens selects the short layout, where inclination is field 11; any other count
                // is read as the long layout, with inclination and azimuth as fields 14 and 15.
                boolean kDataDump = st.countTokens() == 12;
                curHoldSetting = Integer.parseInt(st.nextToken()); //field 1
                el = Double.parseDouble(st.nextToken()); //field 2
                wd1 = Double.parseDouble(st.nextToken()); //field 3
                wd2 = Double.parseDouble(st.nextToken()); //field 4
                rng = Double.parseDouble(st.nextToken()); //field 5
                ws1 = Double.parseDouble(st.nextToken()); //field 6
                ws2 = Double.parseDouble(st.nextToken()); //field 7
                // The received value is divided by 30, so 90 becomes 3.0.
                wd = Double.parseDouble(st.nextToken()) / 30; //field 8
                energy = Double.parseDouble(st.nextToken()); //field 9
                velocity = Double.parseDouble(st.nextToken()); //field 10
                if (kDataDump) {
                    inc = Double.parseDouble(st.nextToken());
                } else {
                    st.nextToken(); //field 11
                    st.nextToken(); //field 12
                    st.nextToken(); //field 13
                    inc = Double.parseDouble(st.nextToken()); //field 14
                    az = Double.parseDouble(st.nextToken()); //field 15
                }

                // The broadcast is reached only when every field parsed; too few tokens or a bad
                // number drops into the catch, but fields assigned before the failure keep their
                // new values.
                Intent i = new Intent("ACTION_BALLISTICS_DUMP");
                context.sendBroadcast(i);
            } catch (Exception e) {
                // malformed dump is ignored
            }
        } else if (cmd.equals(":AK") || cmd.equals(":TXT") || cmd.contains(":AS")) { //acknowledge
           // These replies count as acknowledgements; ":AS" is matched with contains, so any first
           // token holding it qualifies.
           no_ack_counter = 0;
           ack_received = true;
           device_ack_received = true;
        } else if (cmd.equals(":NA")) { // negative acknowledge
           // A negative reply clears the device ack and sets nack_received but leaves
           // no_ack_counter unchanged.
           device_ack_received = false;
           nack_received = true;
        } else if (cmd.equals(":CP")) { //configuration profile
           if (verifyChecksum(rx_buffer_string)) {
                // The reply carries the device's active profile index and how many profiles it
                // holds.
                int profileIdx = Integer.parseInt(st.nextToken());
                int deviceProfilesSize = Integer.parseInt(st.nextToken());
                boolean profileChecksum = true;

                List<GunProfile> gps = ABMobile.getSortedSelectedProfiles();
                // The device's count must equal the number of selected profiles.
                if (deviceProfilesSize != gps.size())
                    profileChecksum = false;

                // This bounds check must pass before gps.get is reached below.
                if (profileIdx < 0 || profileIdx >= gps.size())
                    profileChecksum = false;

                // Every selected profile needs a last-sync record for the current rangefinder
                // name; one missing record is enough to report a mismatch.
                for (GunProfile gp : gps) {
                    if (deviceSyncManager.getLastSync(gp, BluetoothLeService.rangefinderName) == null)
                        profileChecksum = false;
                }

                if (profileChecksum) {
                    // Example: a reply of index 1 with 3 profiles, when 3 synced profiles are
                    // selected, activates the second entry of the sorted list.
                    LocalProfileManager.setActiveProfile(gps.get(profileIdx));
                } else {
                    Intent i = new Intent("ACTION_SIG_DEVICE_PROFILE_MISMATCH");
                    context.sendBroadcast(i);
                }
            }
        } else if (cmd.equals(":EG")) { // get environmental data

           if (verifyChecksum(rx_buffer_string)) {
               // Temperature, pressure and humidity always come first; only Elite models send wind
               // speed and direction after them, and this direction is stored without the division
               // by 30 used for :AB.
               temp = Double.parseDouble(st.nextToken());
               pressure = Double.parseDouble(st.nextToken());
               humidity = Double.parseDouble(st.nextToken());
               if(ABMobile.sigSauerManager.isElite(BluetoothLeService.rangefinderName)) {
                   ws1 = Double.parseDouble(st.nextToken());
                   wd = Double.parseDouble(st.nextToken());
               }

               // A verified environment reply also counts as an acknowledgement.
               no_ack_counter = 0;
               ack_received = true;
               device_ack_received = true;
           }
        } else if (cmd.equals(":TO")) { // manual temperature override
           if (verifyChecksum(rx_buffer_string)) {
               // The override status is parsed only so a non-numeric field throws; its value is
               // discarded and only the temperature is kept.
               Integer.parseInt(st.nextToken()); // override status
               temp = Double.parseDouble(st.nextToken());
           }
        } else if (cmd.equals(":MR") || cmd.equals(":WM")){ // measurement reading
            // nothing to do
        } else if (cmd.equals(":GI")) {
            // Taken without any checksum check.
            deviceID = st.nextToken();
        } else if (cmd.equals(":VR")) {
            try {
                if (VerifyChecksum(rx_buffer_string)) {
                    // The first two fields are skipped; the device ID and name are the third and
                    // fourth.
                    st.nextToken();
                    st.nextToken();
                    deviceID = st.nextToken();
                    deviceName = st.nextToken();
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, e);
            }
        } else if (cmd.equals(":GK")) { // provisioning -- device key from device
            // The device key is stored for the static license checks before the provisioning task
            // starts.
            device_key = Integer.parseInt(st.nextToken());

            Log.d("PROVISIONING", "Device is NOT properly provisioned... requesting a license...");
            ProvisioningTask task = new ProvisioningTask();
            task.execute("");
        } else if (cmd.equals(":SK")) { // solver validated...
            // The solver level obtained online is adopted for the device, copied into Preferences,
            // flagged as changed and saved.
            device_solver_level = online_solver_level;
            Preferences.solver_level = device_solver_level;
            Preferences.solver_changed = true;
            Preferences.instance.saveSettings();
        } else if (cmd.equals(":A+")) { // request a data dump
            // The device's request is answered by queuing a :DD event whose run sends a data dump.
            BluetoothLeService.sendMessage(new BTEvent(":DD") {
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.sendDataDump(false);
                }
            });
        } else if (cmd.equals(":DS")) { // get device settings
            try {
                if (VerifyChecksum(rx_buffer_string)) {
                    // Field order: mode, target mode, brightness, reticle mode, range units,
                    // wind-speed units, three skipped fields, temperature units, altitude units,
                    // one parsed but unused field, sleep time, then reticle grid, milling grid,
                    // signal meter and arrow speed.
                    rangefinder_mode = Integer.parseInt(st.nextToken());
                    rangefinder_target_mode = Integer.parseInt(st.nextToken());
                    rangefinder_brightness = Integer.parseInt(st.nextToken());
                    rangefinder_reticle_mode = Integer.parseInt(st.nextToken());
                    // Range units go both into the statics and into Preferences, for any model.
                    Preferences.range_units = rangefinder_range_units = Integer.parseInt(st.nextToken());
                    int windSpeedUnits = Integer.parseInt(st.nextToken());
                    st.nextToken();
                    st.nextToken();
                    st.nextToken();
                    int tempUnits = Integer.parseInt(st.nextToken());
                    int altUnits = Integer.parseInt(st.nextToken());
                    Integer.parseInt(st.nextToken());
                    // This Elite check uses deviceName from a :VR reply, while other checks use
                    // the rangefinder's Bluetooth name; for other models only range units reach
                    // Preferences.
                    if(ABMobile.sigSauerManager.isElite(deviceName)) {
                        Preferences.wind_speed_units = windSpeedUnits;
                        Preferences.temp_units = tempUnits;
                        Preferences.alt_units = altUnits;
                    }
                    rangefinder_sleep_time = Integer.parseInt(st.nextToken());
                    if(ABMobile.sigSauerManager.isElite(deviceName)) {
                        rangefinder_reticle_grid = Integer.parseInt(st.nextToken());
                        rangefinder_milling_grid = Integer.parseInt(st.nextToken());
                        rangefinder_signal_meter = Integer.parseInt(st.nextToken());
                        rangefinder_arrow_speed = Integer.parseInt(st.nextToken());
                    }else{
                        // Other models still send the three grid and signal fields, so they are
                        // skipped to reach arrow speed.
                        st.nextToken();
                        st.nextToken();
                        st.nextToken();
                        rangefinder_arrow_speed = Integer.parseInt(st.nextToken());
                    }

                    // Zero values are replaced with the same defaults sendSigRangefinderSettings
                    // applies, so a zero is never stored or sent back.
                    if (rangefinder_mode == 0) {
                        rangefinder_mode = AMR;
                        Log.w("DeviceData","Invalid rangefinder mode detected.");
                    }

                    if (rangefinder_target_mode == 0) {
                        rangefinder_target_mode = BEST;
                        Log.w("DeviceData","Invalid rangefinder target mode detected.");
                    }

                    if (rangefinder_brightness == 0) {
                        rangefinder_brightness = 10;
                        Log.w("DeviceData","Invalid rangefinder brightness mode detected.");
                    }

                    if (rangefinder_reticle_mode == 0) {
                        rangefinder_reticle_mode = CIR;
                        Log.w("DeviceData","Invalid rangefinder reticle mode detected.");
                    }

                    if (rangefinder_sleep_time == 0) {
                        rangefinder_sleep_time = SLEEP30;
                        Log.w("DeviceData","Invalid rangefinder sleep time detected.");
                    }

                    // Sent only when the whole reply parsed; an exception skips it, but settings
                    // assigned before the failure remain changed.
                    Intent i = new Intent("ACTION_SIG_SETTINGS_RECEIVED");
                    context.sendBroadcast(i);
                }
            } catch (Exception e) {
                // malformed settings are ignored
            }
        }
    }

    /**
     * XORs every char except the last three, then 13 and 171, and compares the two-digit uppercase
     * hex result with the last two chars. Example: ":A,DD" gives 0x3A^0x41=0x7B, ^13=0x76,
     * ^171=0xDD, which matches. Since handleRX keeps only ASCII, the value stays below 256 and
     * always formats to two digits.
     */
    public boolean VerifyChecksum(String msg) {
        boolean verified = false;
        int checksum_val = 0;
        String checksum_string = "";

        for (int i = 0; i < msg.length() - 3; i++)
            checksum_val ^= msg.charAt(i);
        checksum_val ^= 13;
        checksum_val ^= 171;
        checksum_string = String.format(Locale.US,"%02X", checksum_val);

        if (checksum_string.equals(msg.substring(msg.length() - 2)))
            verified = true;
        else
            Log.v(TAG, "Checksum error - Expected Checksum " + checksum_string);

        return verified;
    }

    /**
     * A forward pass and then a backward pass over the characters fold each one into key with int
     * arithmetic that wraps on overflow; the result is scaled and made positive, then compared
     * with device_key from the last :GK reply.
     */
    public static boolean check_license_key_kilo_elite(String licenseKey) {
        boolean correct_key = false;
        char[] licenseCharArray = licenseKey.toCharArray();
        int key = 0;
        for (int i = 0; i < licenseCharArray.length; i++) {
            key += (licenseCharArray[i] + key + ((key % 11) * 12) + 5) * 219;
        }

        for (int i = (licenseCharArray.length - 1); i >= 0; i--) {
            key += (licenseCharArray[i] + key + ((key % 7) * 9) + 4) * 1976;
        }

        key = multipleAbsoluteForLicenseValue(key);

        if (device_key == key)
            correct_key = true;
        return correct_key;

    }

    /**
     * Same two-pass scheme as the Elite check, with different multipliers in each pass.
     */
    public static boolean check_license_key_k5k(String licenseKey) {
        boolean correct_key = false;
        char[] licenseCharArray = licenseKey.toCharArray();
        int key = 0;
        for (int i = 0; i < licenseCharArray.length; i++) {
            key += (licenseCharArray[i] + key + ((key % 11) * 12) + 5) * 419;
        }

        for (int i = (licenseCharArray.length - 1); i >= 0; i--) {
            key += (licenseCharArray[i] + key + ((key % 7) * 9) + 4) * 1776;
        }

        key = multipleAbsoluteForLicenseValue(key);

        if (device_key == key)
            correct_key = true;
        return correct_key;

    }

    /**
     * Reads exactly the first 20 characters as ten two-digit hex values, forward then backward. A
     * shorter string throws StringIndexOutOfBoundsException, a non-hex pair throws
     * NumberFormatException, and characters past the twentieth are ignored.
     */
    public static boolean check_license_key(String licenseKey) {
        boolean correct_key = false;

        int key = 0;

        for (int i = 0; i < 10; i++) {
            key = computeValueForLicenseIndexFirstPass(licenseKey, i, key);
        }

        for (int i = 9; i >= 0; i--) {
            key = computeValueForLicenseIndexSecondPass(licenseKey, i, key);
        }

        key = multipleAbsoluteForLicenseValue(key);

        if (device_key == key)
            correct_key = true;
        return correct_key;
    }

    private static int computeValueForLicenseIndexFirstPass(String licenseString, int loopIndex, int key) {
        // Pair i covers characters 2i and 2i+1; for i=3 that is substring(6, 8).
        int index = loopIndex << 1;
        String theString = licenseString.substring(index, index + 2);
        // Java's % keeps the sign of key, so a negative key feeds a negative remainder into the
        // mix.
        return key +=
                ((Integer.parseInt(theString, 16) + key + ((key % 12) * 13) + 3)*317);
    }

    private static int computeValueForLicenseIndexSecondPass(String licenseString, int loopIndex, int key) {
        int index = loopIndex << 1;
        String theString = licenseString.substring(index, index + 2);
        return key +=
                ((Integer.parseInt(theString, 16) + key + ((key % 2) * 13) + 5)*2321);
    }

    public void sendSigRangefinderSettings () {
        // Zero settings are repaired here as well, because the statics may not have come from a
        // parsed :DS reply.
        if (rangefinder_mode == 0) {
            rangefinder_mode = AMR;
            android.util.Log.w("DeviceData","Invalid rangefinder mode detected.");
        }
        if (rangefinder_target_mode == 0) {
            rangefinder_target_mode = BEST;
            android.util.Log.w("DeviceData","Invalid rangefinder target mode detected.");
        }
        if (rangefinder_brightness == 0) {
            rangefinder_brightness = 10;
            android.util.Log.w("DeviceData","Invalid rangefinder brightness mode detected.");
        }
        if (rangefinder_reticle_mode == 0) {
            rangefinder_reticle_mode = CIR;
            android.util.Log.w("DeviceData","Invalid rangefinder reticle mode detected.");
        }
        if (rangefinder_sleep_time == 0) {
            rangefinder_sleep_time = SLEEP30;
            android.util.Log.w("DeviceData","Invalid rangefinder sleep time detected.");
        }

        // Formats 17 fields and adds a checksum; the value is final so the anonymous BTEvent can
        // capture it. Slot 12 carries the milling grid, in the position the :DS parser reads and
        // discards.
        final String finalStr = BluetoothLeService.appendCheckSum(
                String.format(Locale.US,":DS,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                        rangefinder_mode,
                        rangefinder_target_mode,
                        rangefinder_brightness,
                        rangefinder_reticle_mode,
                        Preferences.range_units,
                        Preferences.wind_speed_units,
                        Preferences.mv_units,
                        Preferences.bd_units,
                        Preferences.bw_units,
                        Preferences.temp_units,
                        Preferences.alt_units,
                        rangefinder_milling_grid,
                        rangefinder_sleep_time,
                        rangefinder_reticle_grid,
                        rangefinder_milling_grid,
                        rangefinder_signal_meter,
                        rangefinder_arrow_speed
                ));

        // Cleared before queuing so that a later :AK, :TXT or :AS reply, which sets it again,
        // shows this command was acknowledged.
        ack_received = false;

        BluetoothLeService.sendMessage(new BTEvent(":DS") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(finalStr,false);
            }
        });
    }

    /**
     * Queues the :GI event before the :GK event.
     */
    public void sendVersionRequests() {
        sendGI();
        sendGK();
    }

    /**
     * K-series devices are asked for the temperature override and environment data, and Elite
     * devices for the wind meter; a name matching both gets all three requests, each sent through
     * ABMobile.sigSauerRxHandler rather than this instance.
     */
    public void getUpdatedEnvironmentals() {
        if(ABMobile.sigSauerManager.isKSeries(BluetoothLeService.rangefinderName)) {
            ABMobile.sigSauerRxHandler.sendGetTempOverride();
            ABMobile.sigSauerRxHandler.sendGetEnvironment();
        }
        if(ABMobile.sigSauerManager.isElite(BluetoothLeService.rangefinderName)) {
            ABMobile.sigSauerRxHandler.sendGetWindMeter();
        }
    }

    /**
     * The reply is handled by the :CP branch of parseSigRx, which may switch the active profile.
     */
    public void sendCP() {
        BluetoothLeService.sendMessage(new BTEvent(":CP") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":CP,G\r", false);
            }
        });
    }

    public void sendGI() {
        BluetoothLeService.sendMessage(new BTEvent(":GI") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":GI", true);
            }
        });
    }

    public void sendGK() {
        BluetoothLeService.sendMessage(new BTEvent(":GK") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":GK\r", false);
            }
        });
    }

    public void sendGetTempOverride() {
        BluetoothLeService.sendMessage(new BTEvent(":TO") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":TO,G\r", false);
            }
        });
    }

    public void sendGetEnvironment() {
        BluetoothLeService.sendMessage(new BTEvent(":EG") {
            @Override
            public void run() {
                // A fixed command string with no computed checksum.
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":EG,9E\r", false);
            }
        });
    }

    public void sendGetWindMeter() {
        BluetoothLeService.sendMessage(new BTEvent(":WM") {
            @Override
            public void run() {
                // parseSigRx takes no action on a :WM reply.
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":WM,G\r", false);
            }
        });
    }

    /**
     * Multiplies by 5 with int wraparound, then negates negatives: -7 becomes -35, then 35.
     * Integer.MIN_VALUE times 5 wraps back to Integer.MIN_VALUE, and its negation stays negative.
     */
    private static int multipleAbsoluteForLicenseValue(int licenseValue) {
        licenseValue *= 5;
        if (licenseValue < 0) {
            licenseValue *= -1;
        }
        return licenseValue;
    }
}
