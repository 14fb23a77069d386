/*
 * Turns the device's ASCII serial protocol into app state and builds the commands sent back to it.
 * handleRX keeps only protocol bytes and assembles each message from ':' up to CR, then hands it
 * to parseSigRx. parseSigRx switches on the first token, checks the checksum for some commands,
 * and writes the result into inherited DeviceData fields, the static rangefinder settings and
 * Preferences, broadcasting an intent where screens must refresh. The send methods queue BTEvents
 * through BluetoothLeService.sendMessage, and their replies come back through handleRX. The
 * license checks hash a key and compare it with device_key, which only a parsed :GK reply sets.
 */
package com.telradex.common.bluetooth.devices.sigsauer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldGrabber;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ABSigSauerRx extends DeviceData
{
    /**
     * Rangefinder settings are static, so every instance shares one copy; these initial values
     * hold until a :DS reply or the settings screen overwrites them.
     */
    public static int rangefinder_target_mode = 2;
    public static int rangefinder_reticle_mode = 2;
    public static int rangefinder_mode = 3;
    public static int rangefinder_brightness = 10;
    public static int rangefinder_sleep_time = 4;
    public static int rangefinder_milling_grid = 1;
    public static int rangefinder_reticle_grid = 0;
    public static int rangefinder_arrow_speed = 200;
    public static int rangefinder_signal_meter = 1;
    public static int rangefinder_range_units = 2;
    /**
     * volatile, unlike the other settings, so a write on one thread is seen by reads on other
     * threads.
     */
    public static volatile int rangefinder_power_mode;
    /**
     * Several of these constants share values (CIRP, LOS, LO2 and BEST are all 2), so a raw
     * setting cannot be mapped back to one name; the field it is stored in decides which group
     * applies.
     */
    public static final int CIR = 1;
    static final int CIRP = 2;
    static final int LOS = 2;
    static final int HI1 = 7;
    static final int HI2 = 8;
    static final int HI3 = 9;
    static final int MED3 = 6;
    static final int MED2 = 5;
    static final int MED1 = 4;
    static final int LO3 = 3;
    static final int LO2 = 2;
    static final int LO1 = 1;
    static final int FOG = 5;
    static final int XR = 4;
    static final int ABE = 4;
    static final int ARCH = 5;
    static final int AMR = 1;
    public static final int ABU = 3;
    public static final int BEST = 2;
    public static final int AUTO = 10;
    public static final int SLEEP30 = 1;
    static final int SLEEP60 = 2;
    static final int SLEEP120 = 3;
    static final int SLEEP180 = 4;
    static final int GRID_OFF = 0;
    static final int GRID_FULL = 1;
    static final int GRID_HALF = 2;
    static final int SIGNAL_OFF = 0;
    static final int SIGNAL_ON = 1;
    static final int POWER_MODE_SAVE = 1;
    static final int POWER_MODE_LONG_RANGE = 0;
    static final int LAST = 1;
    static final int FIRST = 3;
    static final int FULL = 3;
    static String TAG = "SigSauerRx";
    Context context;

    public ABSigSauerType model;

    /**
     * Holds the message being assembled and persists across handleRX calls, so a message split
     * over several BLE packets is rebuilt whole.
     */
    protected String rxString = "";

    public ABSigSauerRx(Context context){
        this.context = context;
    }

    @Override
    public boolean handleRX(byte[] rxBuff)
    {
        // Publishes the whole unfiltered packet, read as one char per byte, before any filtering
        // or framing.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(rxBuff, StandardCharsets.ISO_8859_1);

        // Keep only protocol characters; ':' starts a new message and CR ends it
        for (byte rxByte : rxBuff) {
            // Besides letters, digits, CR and ':', only '+', '-', space, ',' and '.' get through;
            // every other byte is dropped before framing.
            if (!Character.isAlphabetic(rxByte)
                    && !Character.isDigit(rxByte)
                    && rxByte != 0x0D && rxByte != 0x3A && rxByte != 0x2B
                    && rxByte != 0x2D && rxByte != 0x20 && rxByte != 0x2C && rxByte != 0x2E) {
                continue;
            }
            // A ':' throws away whatever partial text came before it, so a message cut off by
            // noise is discarded rather than merged into the next one.
            if (rxByte == 0x3A) {
                rxString = ":";
            } else if (rxByte == 0x0D) {
                // The CR itself is never appended, and rxString is not cleared here; it is only
                // replaced when the next ':' arrives.
                parseSigRx(rxString);
            } else {
                rxString += String.format(Locale.US, "%c", rxByte);
            }
        }

        return true;
    }


    /**
     * Gets one framed message that starts with ':' and has no CR. Commands that are not matched
     * are ignored, and so are checksummed commands whose checksum fails. Replies that acknowledge
     * a command reset no_ack_counter and set the ack flags that a sender clears before queueing.
     */
    public void parseSigRx(String rxString){
        Log.d("SIGRx", "sigSauer RX: " + rxString);

        // Commas and spaces both split fields and runs of them collapse, so an empty field shifts
        // every later field by one.
        StringTokenizer st = new StringTokenizer(rxString, ", ");
        if (!st.hasMoreTokens()) {
            return;
        }
        String command = st.nextToken();


        // Ballistic reply. Its length picks the layout: exactly 12 tokens after the command gives
        // the short layout with inclination as the 11th token; any other count takes the long
        // layout with three skipped tokens and then inclination and azimuth.
        if (command.equals(":AB")){
            if (!verifyChecksum(rxString)) {
                return;
            }
            // Any parse failure is logged; fields parsed before it keep their new values and no
            // dump broadcast is sent.
            try {
                boolean ev950 = st.countTokens() == 12;

                curHoldSetting = Integer.parseInt(st.nextToken());
                el = Double.parseDouble(st.nextToken());
                wd1 = Double.parseDouble(st.nextToken());
                wd2 = Double.parseDouble(st.nextToken());
                rng = Double.parseDouble(st.nextToken());
                // Converts el, wd1 and wd2 only after rng has been parsed, because the conversion
                // takes the range and the hold setting as arguments.
                el = FieldGrabber.GetValue(el, 14, curHoldSetting, true, rng);
                wd1 = FieldGrabber.GetValue(wd1, 14, curHoldSetting, true, rng);
                wd2 = FieldGrabber.GetValue(wd2, 14, curHoldSetting, true, rng);
                ws1 = Double.parseDouble(st.nextToken());
                ws2 = Double.parseDouble(st.nextToken());
                wd = Double.parseDouble(st.nextToken());
                energy = Double.parseDouble(st.nextToken());
                velocity = Double.parseDouble(st.nextToken());
                // In both layouts the parsed inclination is copied to Preferences and saved at
                // once.
                if (ev950) {
                    inc = Double.parseDouble(st.nextToken());
                    Preferences.inclination = inc;
                    Preferences.instance.saveSettings();
                } else {
                    st.nextToken();
                    st.nextToken();
                    st.nextToken();
                    inc = Double.parseDouble(st.nextToken());
                    az = Double.parseDouble(st.nextToken());
                    Preferences.inclination = inc;
                    Preferences.instance.saveSettings();
                }

                // Sent only when every field parsed; listeners read the updated fields from this
                // object.
                Intent i = new Intent("ACTION_BALLISTICS_DUMP");
                context.sendBroadcast(i);
            }
            catch (Exception e)
            {
                com.telradex.common.Log.e(TAG, e);
            }
        }
        else if (command.equals(":AK")){
            no_ack_counter = 0;
            ack_received = true;
            device_ack_received = true;
        }
        else if (command.equals(":NA")){
            device_ack_received = false;
            nack_received = true;
        }
        else if (command.equals(":TXT")){
            no_ack_counter = 0;
            ack_received = true;
            device_ack_received = true;
        }
        else if (command.contains(":AS")){
            no_ack_counter = 0;
            ack_received = true;
            device_ack_received = true;
        }
        else if (command.equals(":CP")){
            if (!verifyChecksum(rxString)) {
                return;
            }
            try {
                int tempUnit = Integer.parseInt(st.nextToken());
                int altUnit = Integer.parseInt(st.nextToken());
            }
            catch (NumberFormatException | NoSuchElementException e)
            {
                com.telradex.common.Log.e(TAG, e);
            }
        }
        else if (command.equals(":EG")){
            if (!verifyChecksum(rxString)) {
                return;
            }
            try {
                temp = Double.parseDouble(st.nextToken());
                pressure = Double.parseDouble(st.nextToken());
                humidity = Double.parseDouble(st.nextToken());
                // Only Elite devices append wind speed and direction. The single speed is copied
                // into both ws1 and ws2, and the cast requires the active device to be an
                // ABSigSauerDevice.
                if (((ABSigSauerDevice)BluetoothLeService.activeDevice).isElite()) {
                    ws1 = Double.parseDouble(st.nextToken());
                    ws2 = ws1;
                    wd = Double.parseDouble(st.nextToken());
                }
            }
            catch (NumberFormatException | NoSuchElementException e)
            {
                com.telradex.common.Log.e(TAG, e);
                return;
            }
            // Reached only after a clean parse; a malformed reply returns early, so it neither
            // counts as an acknowledgement nor triggers the update broadcast.
            no_ack_counter = 0;
            ack_received = true;
            device_ack_received = true;

            Intent i = new Intent("ACTION_DEVICE_ENVIRONMENT_UPDATED");
            context.sendBroadcast(i);
        }
        else if (command.equals(":TO")){
            if (!verifyChecksum(rxString)) {
                return;
            }
            try {
                int tempUnit = Integer.parseInt(st.nextToken());
                temp = Double.parseDouble(st.nextToken());
            }
            catch (NumberFormatException | NoSuchElementException e)
            {
                com.telradex.common.Log.e(TAG, e);
            }
        }
        else if (command.equals(":MR"))
        {

        }
        else if (command.equals(":WM"))
        {

        }
        else if (command.equals(":GI")){
            // A bare :GI leaves deviceID as it was.
            if (st.hasMoreTokens()) {
                deviceID = st.nextToken();
            }
        }
        else if (command.equals(":VR")){
            try {
                // On a checksum failure nothing is read. Only the third and fourth fields are
                // kept, as deviceID and deviceName.
                if (VerifyChecksum(rxString)) {
                    String sigSoftVer = st.nextToken();
                    String dbVer = st.nextToken();
                    deviceID = st.nextToken();
                    deviceName = st.nextToken();
                }
            }
            catch (NumberFormatException | NoSuchElementException e)
            {
                com.telradex.common.Log.e(TAG, e);
            }
        }
        else if (command.equals(":GK")){
            try {
                // device_key is the value that all three check_license_key methods compare
                // against, so this reply must arrive before any license check can pass.
                device_key = Integer.parseInt(st.nextToken());
            }
            catch (NumberFormatException | NoSuchElementException e)
            {
                com.telradex.common.Log.e(TAG, e);
                return;
            }
            com.telradex.common.Log.d("PROVISIONING", "Device is NOT properly provisioned... requesting a license...");
            // Provisioning starts after every :GK whose key parses; a non-numeric key returns
            // before this point.
            new ProvisioningTask().execute("");
        }
        else if (command.equals(":SK")){
            // Adopts the level held in online_solver_level, saves it to Preferences, and sets
            // solver_changed so other code can see the change.
            device_solver_level = online_solver_level;
            Preferences.solver_level = device_solver_level;
            Preferences.solver_changed = true;
            Preferences.instance.saveSettings();

            Intent i = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
            context.sendBroadcast(i);
        }
        else if (command.equals(":A+")){
            // Answers a device's request by queueing a full data dump behind any messages already
            // in the queue.
            BluetoothLeService.sendMessage(new BTEvent(":DD") {
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.sendDataDump(false);
                }
            });
        }
        else if (command.equals(":DS")){
            try {
                if (VerifyChecksum(rxString)) {
                    // Reply layout, counting after the command: fields 1 to 5 are mode, target,
                    // brightness, reticle and range units; 6 is wind speed units; 7 to 9 are
                    // skipped; 10 to 12 are temperature, altitude and pressure units; 13 is sleep
                    // time; 14 to 17 are grid, milling grid, signal meter and arrow speed.
                    ABSigSauerDevice dev = (ABSigSauerDevice)BluetoothLeService.activeDevice;

                    rangefinder_mode = Integer.parseInt(st.nextToken());
                    rangefinder_target_mode = Integer.parseInt(st.nextToken());
                    rangefinder_brightness = Integer.parseInt(st.nextToken());
                    rangefinder_reticle_mode = Integer.parseInt(st.nextToken());
                    // Range units go to Preferences for every model, while the other unit fields
                    // are applied only on Elite devices.
                    Preferences.range_units = rangefinder_range_units = Integer.parseInt(st.nextToken());

                    int wsUnits = Integer.parseInt(st.nextToken());
                    st.nextToken();
                    st.nextToken();
                    st.nextToken();

                    int tempUnits = Integer.parseInt(st.nextToken());
                    int altUnits = Integer.parseInt(st.nextToken());
                    int pressUn = Integer.parseInt(st.nextToken());

                    if (dev.isElite()) {
                        Preferences.wind_speed_units = wsUnits;
                        Preferences.temp_units = tempUnits;
                        Preferences.alt_units = altUnits;
                    }

                    rangefinder_sleep_time = Integer.parseInt(st.nextToken());

                    // Non-Elite devices still send the three grid and meter fields, so they are
                    // skipped to keep arrow speed aligned as the 17th field.
                    if (dev.isElite()) {
                        rangefinder_reticle_grid = Integer.parseInt(st.nextToken());
                        rangefinder_milling_grid = Integer.parseInt(st.nextToken());
                        rangefinder_signal_meter = Integer.parseInt(st.nextToken());
                        rangefinder_arrow_speed = Integer.parseInt(st.nextToken());
                    } else {
                        st.nextToken();
                        st.nextToken();
                        st.nextToken();

                        rangefinder_arrow_speed = Integer.parseInt(st.nextToken());
                    }

                    // A zero is treated as unset and replaced with the same fallback values that
                    // sendSigRangefinderSettings uses, so both directions agree. For example a
                    // reply with mode 0 leaves rangefinder_mode at 1.
                    if (rangefinder_mode == 0) {
                        rangefinder_mode = 1;
                        com.telradex.common.Log.w("DeviceData", "Invalid rangefinder mode detected.");
                    }
                    if (rangefinder_target_mode == 0) {
                        rangefinder_target_mode = 2;
                        com.telradex.common.Log.w("DeviceData", "Invalid rangefinder target mode detected.");
                    }
                    if (rangefinder_brightness == 0) {
                        rangefinder_brightness = 10;
                        com.telradex.common.Log.w("DeviceData", "Invalid rangefinder brightness mode detected.");
                    }
                    if (rangefinder_reticle_mode == 0) {
                        rangefinder_reticle_mode = 1;
                        com.telradex.common.Log.w("DeviceData", "Invalid rangefinder reticle mode detected.");
                    }
                    if (rangefinder_sleep_time == 0) {
                        rangefinder_sleep_time = 1;
                        com.telradex.common.Log.w("DeviceData", "Invalid rangefinder sleep time detected.");
                    }

                    // ABE and isExternal both test for mode 4, so this broadcast fires exactly
                    // when isExternal would return true.
                    if (rangefinder_mode == ABE) {
                        Intent i = new Intent("ACTION_SIG_DEVICE_EXTERNAL_MODE");
                        context.sendBroadcast(i);
                    }
                }
            }
            catch (Exception e)
            {
                com.telradex.common.Log.e(TAG, e);
            }
        }
    }


    /**
     * The checksum XORs every char except the last three, the separator and two hex digits, then
     * XORs in CR (which framing removed) and 0xAB. Worked case ":A,DD": 0x3A^0x41=0x7B,
     * ^0x0D=0x76, ^0xAB=0xDD, and "DD" matches the tail.
     */
    public boolean VerifyChecksum(String rxString)
    {
        int checksum = 0;
        for (int i = 0; i < rxString.length() - 3; i++) {
            char rxChar = rxString.charAt(i);
            checksum ^= rxChar;
        }
        checksum ^= 0x0D;
        checksum ^= 0xAB;

        // The hex digits are uppercase and always two wide, so a tail in lowercase hex fails even
        // when its value is correct.
        String calculatedChecksum = String.format(Locale.US, "%02X", checksum);


        if (calculatedChecksum.equals(rxString.substring(rxString.length()-2)))
            return true;
        else{
            com.telradex.common.Log.v(TAG,"Checksum error - Expected Checksum " + calculatedChecksum);
            return false;
        }
    }

    /**
     * Hashes each char of the key, first forward and then backward, with its own multipliers,
     * scales the result, and compares it with device_key from the last :GK reply. Overflow wraps
     * silently in int arithmetic, and % keeps the sign of a negative value.
     */
    public static boolean check_license_key_kilo_elite(String lic_key)
    {
        int lic_value = 0;

        char[] chars = lic_key.toCharArray();

        for (char c : chars) {
            lic_value += (lic_value + c + ((lic_value % 11) * 12) + 5) * 219;
        }

        for (int i = chars.length - 1; i >= 0; i--) {
            lic_value += (lic_value + chars[i] + ((lic_value % 7) * 9) + 4) * 1976;
        }

        lic_value = multipleAbsoluteForLicenseValue(lic_value);
        if (device_key == lic_value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same two-pass hash as check_license_key_kilo_elite, but with different multipliers, so one
     * key does not produce the same value under both checks.
     */
    public static boolean check_license_key_k5k(String lic_key)
    {
        int lic_value = 0;

        char[] chars = lic_key.toCharArray();

        for (char c : chars) {
            lic_value += (lic_value + c + ((lic_value % 11) * 12) + 5) * 419;
        }

        for (int i = chars.length - 1; i >= 0; i--) {
            lic_value += (lic_value + chars[i] + ((lic_value % 7) * 9) + 4) * 1776;
        }

        lic_value = multipleAbsoluteForLicenseValue(lic_value);
        if (device_key == lic_value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the key as ten two-digit hex bytes, so it needs at least 20 chars. A shorter key
     * throws StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException;
     * nothing here catches either.
     */
    public static boolean check_license_key(String lic_key)
    {
        int lic_value = 0;

        for (int i = 0; i < 10; i++) {
            lic_value = computeValueForLicenseIndexFirstPass(lic_key, i, lic_value);
        }
        for (int i = 9; i >= 0; i--) {
            lic_value = computeValueForLicenseIndexSecondPass(lic_key, i, lic_value);
        }
        lic_value = multipleAbsoluteForLicenseValue(lic_value);

        if (device_key == lic_value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Multiplies by 5 and then removes the sign; for example -3 becomes -15 and then 15. A product
     * that wraps to Integer.MIN_VALUE stays negative, because negating it overflows back to
     * itself.
     */
    private static int multipleAbsoluteForLicenseValue(int lic_value)
    {
        lic_value *= 5;

        if (lic_value < 0) {
            lic_value *= -1;
        }

        return lic_value;
    }

    /**
     * Folds the i-th hex byte into the running value. For example, with a key starting "0A" and a
     * running value of 0, the new value is (0+10+0+3)*317 = 4121.
     */
    private static int computeValueForLicenseIndexFirstPass(String lic_key, int i, int lic_value)
    {
        String hex_val = lic_key.substring(i * 2, (i * 2 + 2));
        int keychar = Integer.parseInt(hex_val, 16);

        // The compound assignment only changes the local parameter; the caller gets the new value
        // through the return.
        return lic_value += (lic_value + keychar + ((lic_value % 12) * 13) + 3) * 317;
    }

    /**
     * Reverse-pass counterpart. lic_value % 2 is 0, 1 or -1, so this term adds at most 13 in size.
     */
    private static int computeValueForLicenseIndexSecondPass(String lic_key, int i, int lic_value)
    {
        String hex_val = lic_key.substring(i * 2, (i * 2 + 2));
        int keychar = Integer.parseInt(hex_val, 16);
        return lic_value += (lic_value + keychar + ((lic_value % 2) * 13) + 5) * 2321;
    }

    /**
     * Applies the same zero fallbacks as the :DS parser before sending, so the device never
     * receives a zero for these five settings.
     */
    public void sendSigRangefinderSettings()
    {
        if (rangefinder_mode == 0) {
            rangefinder_mode = 1;
            Log.w("DeviceData", "Invalid rangefinder mode detected.");
        }
        if (rangefinder_target_mode == 0) {
            rangefinder_target_mode = 2;
            Log.w("DeviceData", "Invalid rangefinder target mode detected.");
        }
        if (rangefinder_brightness == 0) {
            rangefinder_brightness = 10;
            Log.w("DeviceData", "Invalid rangefinder brightness mode detected.");
        }
        if (rangefinder_reticle_mode == 0) {
            rangefinder_reticle_mode = 1;
            Log.w("DeviceData", "Invalid rangefinder reticle mode detected.");
        }
        if (rangefinder_sleep_time == 0) {
            rangefinder_sleep_time = 1;
            Log.w("DeviceData", "Invalid rangefinder sleep time detected.");
        }

        // Sends 17 numeric fields; the 12th is the pressure units, which the :DS reply reads there.
        String str = String.format(Locale.US, ":DS,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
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
                PreferencesManager.getInstance().getPressureUnits(),
                rangefinder_sleep_time,
                rangefinder_reticle_grid,
                rangefinder_milling_grid,
                rangefinder_signal_meter,
                rangefinder_arrow_speed
        );

        // The checksum is appended when the message is built, not when it is sent, so the string
        // the queued event sends is fixed even if the settings change afterwards.
        final String finalStr = BluetoothLeService.appendCheckSum(str);
        // Cleared before queueing so that only a later :AK, :TXT or :AS reply sets it true again.
        ack_received = false;
        BluetoothLeService.sendMessage(new BTEvent(":DS"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(finalStr, false);
            }
        });
    }

    /**
     * Both requests are queued in order; their replies land in the :GI and :GK branches, and the
     * :GK reply starts provisioning.
     */
    public void sendVersionRequests(){
        sendGI();
        sendGK();
    }

    /**
     * The two model checks are independent, so a device that is both K series and Elite gets all
     * three queries. activeDevice must be an ABSigSauerDevice or the cast throws.
     */
    public void getUpdatedEnvironmentals()
    {
        ABSigSauerDevice dev = (ABSigSauerDevice)BluetoothLeService.activeDevice;

        if (dev.isKSeries()) {
            sendGetTempOverride();
            sendGetEnvironment();
        }
        if (dev.isElite()) {
            sendGetWindMeter();
        }
    }

    public void sendCP()
    {
        BluetoothLeService.sendMessage(new BTEvent(":CP"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.
                        sendCustomCommand(":CP,G\r", false);
            }
        });
    }



    public void sendGI(){
        BluetoothLeService.sendMessage(new BTEvent(":GI"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":GI", true);
            }
        });
    }

    public void sendGK(){
        BluetoothLeService.sendMessage(new BTEvent(":GK"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.
                        sendCustomCommand(":GK\r", false);
            }
        });
    }

    public void sendGetTempOverride()
    {
        BluetoothLeService.sendMessage(new BTEvent(":TO"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.
                        sendCustomCommand(":TO,G\r", false);
            }
        });
    }

    public void sendGetEnvironment()
    {
        BluetoothLeService.sendMessage(new BTEvent(":EG"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.
                        sendCustomCommand(":EG,9E\r", false);
            }
        });
    }

    public void sendGetWindMeter()
    {
        BluetoothLeService.sendMessage(new BTEvent(":WM"){
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.
                        sendCustomCommand(":WM,G\r", false);
            }
        });
    }

    /**
     * The values are read when the queued event runs, not when this is called, so changes to gp or
     * envData before then are what get sent.
     */
    public void sendEnvironment(final GunProfile gp, final Environment envData)
    {
        BluetoothLeService.sendMessage(new BTEvent(":DP"){
            @Override
            public void run() {

                double bc = gp.bc;
                // When dc is 0 the stored bc is scaled by 0.512 before sending; for example 0.5
                // goes out as 0.256.
                if (gp.dc == 0)
                    bc *= 0.512;


                double mv = gp.mv;
                if (gp.useMVTemp()) {
                    mv = gp.getMV();
                }

                // alt is the inherited field, not part of envData, and the tenth field is always
                // sent as 0. Fixed three-decimal formatting with Locale.US keeps '.' as the
                // decimal separator, so the tokenizer and checksum on the device side are not
                // upset by locale commas.
                String str = String.format(Locale.US, ":DP,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%.3f",
                        mv,
                        gp.bd,
                        gp.bw,
                        bc,
                        gp.zr,
                        envData.temperature,
                        alt,
                        envData.windspeed,
                        envData.winddirection,
                        0,
                        gp.shi
                );
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(str).getBytes());
            }
        });
    }

    /**
     * Same message as sendEnvironment, but the temperature comes from the argument and the wind
     * values from Preferences.ws and Preferences.wd instead of an Environment.
     */
    public void sendEnvironmentElite(final GunProfile gp, final double temp)
    {
        BluetoothLeService.sendMessage(new BTEvent(":DP"){
            @Override
            public void run() {

                double bc = gp.bc;
                if (gp.dc == 0)
                    bc *= 0.512;


                double mv = gp.mv;
                if (gp.useMVTemp()) {
                    mv = gp.getMV();
                }

                String str = String.format(Locale.US, ":DP,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%.3f",
                        mv,
                        gp.bd,
                        gp.bw,
                        bc,
                        gp.zr,
                        temp,
                        alt,
                        Preferences.ws,
                        Preferences.wd,
                        0,
                        gp.shi
                );
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(str).getBytes());
            }
        });
    }

    public void sendTempOverride(final double temp, final boolean override)
    {
        BluetoothLeService.sendMessage(new BTEvent(":EG"){
            @Override
            public void run() {
                // override true sets a fixed value with two decimals; for example 21.456 is sent
                // as ":TO,S,21.46". false sends the clear form and ignores temp.
                if (override)
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(
                            String.format(Locale.US, ":TO,S,%1.2f\r", temp), false);
                else
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(":TO,C\r", false);
            }
        });
    }

    /**
     * Takes the solver level from the model and broadcasts the same intent as the :SK reply, so
     * listeners handle both the same way.
     */
    public void setModel(ABSigSauerType model){
        this.model = model;
        device_solver_level = model.getLicenseLevel();

        Intent i = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(i);
    }

    public boolean isExternal(){
        return rangefinder_mode == 4;
    }
}
