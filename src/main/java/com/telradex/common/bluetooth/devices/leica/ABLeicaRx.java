/*
 * Decodes the serial text protocol of a Leica rangefinder and sends its settings back to it.
 * handleRX gathers incoming bytes into colon-started, carriage-return-ended messages and passes
 * each one to parseLeicaRxData. That method picks a branch by the leading token: it parses
 * ballistic, shot, sensor, licence, ID and version data into inherited DeviceData fields, static
 * settings and Preferences, then announces the update with Android broadcasts. A :BS settings
 * message updates the region, unit preferences and display order, then calls sendLeicaSettings,
 * which rebuilds a :BS command from the same state and queues it on BluetoothLeService. The static
 * fields are shared by every instance.
 */
package com.telradex.common.bluetooth.devices.leica;

import android.content.Context;
import android.content.Intent;

import com.telradex.common.Globals;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.units.FieldGrabber;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class ABLeicaRx extends DeviceData {

    /**
     * Current device mode. It starts as MODE_LOS, is overwritten by the second field of each
     * received :BS, and is sent back in every outgoing :BS.
     */
    public static int MODE = ABLeicaRx.MODE_LOS;
    public static final int MODE_OFF = 0x00;
    public static final int MODE_EU1 = 1;
    public static final int MODE_EU2 = 2;
    public static final int MODE_EU3 = 3;
    public static final int MODE_EU4 = 4;
    public static final int MODE_EU5 = 5;
    public static final int MODE_EU6 = 6;
    public static final int MODE_EU7 = 7;
    public static final int MODE_EU8 = 8;
    public static final int MODE_EU9 = 9;
    public static final int MODE_EU10 = 10;
    public static final int MODE_EU11 = 11;
    public static final int MODE_EU12 = 12;
    public static final int MODE_APPCUST = 13;
    public static final int MODE_CARD = 14;
    public static final int MODE_LOS = 16;
    public static final int MODE_EHR = 17;
    public static final int MODE_BALL = 18;
    public static final String ACTION_MODE_CHANGED = "LEICA_MODE_CHANGED";

    /**
     * Brightness level. It is set from received :BS messages and sent back in outgoing ones.
     */
    public static volatile int BRIGHTNESS = ABLeicaRx.BRIGHTNESS_3;
    public static final int BRIGHTNESS_AUTO = 0;
    public static final int BRIGHTNESS_1 = 1;
    public static final int BRIGHTNESS_2 = 2;
    public static final int BRIGHTNESS_3 = 3;
    public static final int BRIGHTNESS_4 = 4;
    public static final int BRIGHTNESS_5 = 5;

    /**
     * Auto-off time. Each constant's value is its minute count times 60, with 0 for indefinite.
     */
    public static int AUTO_OFF = ABLeicaRx.AUTO_OFF_3_MIN;
    public static final int AUTO_OFF_INDEFINITE = 0;
    public static final int AUTO_OFF_1_MIN = 60;
    public static final int AUTO_OFF_3_MIN = 180;
    public static final int AUTO_OFF_5_MIN = 300;
    public static final int AUTO_OFF_15_MIN = 900;

    public static final int REGION_EU = 0;
    public static final int REGION_US = 1;
    public static final int REGION_CUSTOM = 2;

    public static int BALLISTIC_SETTING;
    public static int BALLISTIC_PROFILE;

    public static final int DISPLAY_ORDER_DEFAULT = 0;
    public static final int DISPLAY_ORDER_CUSTOM = 1;

    public static final int DISPLAY_TIMING_DEFAULT = ABLeicaRx.DISPLAY_TIMING_1_SEC;
    public static int DISPLAY_TIMING_CUSTOM = DISPLAY_TIMING_DEFAULT;    // default back to 1
    public static final int DISPLAY_TIMING_1_SEC = 1;
    public static final int DISPLAY_TIMING_2_SEC = 2;
    public static final int DISPLAY_TIMING_3_SEC = 3;

    public static final int DISPLAY_OPTION_OFF = 0;
    public static final int DISPLAY_OPTION_EHR = 1;
    public static final int DISPLAY_OPTION_ELEVATION = 2;
    public static final int DISPLAY_OPTION_WINDAGE = 3;
    public static final int DISPLAY_OPTION_INCLINATION = 4;
    public static final int DISPLAY_OPTION_WEZ = 5;

    public static final int DISPLAY_OPTION_FIRST_DEFAULT = DISPLAY_OPTION_ELEVATION;
    public static int DISPLAY_OPTION_FIRST_CUSTOM = DISPLAY_OPTION_FIRST_DEFAULT;  // default back to 2
    public static final int DISPLAY_OPTION_SECOND_DEFAULT_SE = DISPLAY_OPTION_OFF;
    public static final int DISPLAY_OPTION_SECOND_DEFAULT_BASIC = DISPLAY_OPTION_WINDAGE;
    /**
     * Second display slot sent while the display order is custom. It is replaced only when a
     * custom-region :BS differs from the defaults.
     */
    private static Integer DISPLAY_OPTION_SECOND_CUSTOM = 1;

    public static final int DISPLAY_OPTION_THIRD_DEFAULT_BASIC = DISPLAY_OPTION_OFF;
    public static final int DISPLAY_OPTION_THIRD_DEFAULT_WEZ = DISPLAY_OPTION_WEZ;

    /**
     * Third display slot sent while the display order is custom. It is updated together with
     * DISPLAY_OPTION_SECOND_CUSTOM.
     */
    private static Integer DISPLAY_OPTION_THIRD_CUSTOM = 2;

    private static Integer BATTERYLEVEL;
    public static boolean BATTERYLEVEL_RECEIVED = false;

    public static final int OUTPUT_EHR = 0x00;
    public static final int OUTPUT_HOLDOVER = 0x01;
    public static final int OUTPUT_1MOA = 0x02;
    public static final int OUTPUT_3MOA = 0x04;
    public static final int OUTPUT_4MOA = 0x03;
    public static final int OUTPUT_5100MM = 0x06;
    public static final int OUTPUT_10100MM = 0x05;
    public static final int OUTPUT_UI = 0x07;
    public static final int OUTPUT_UOA = 0x08;
    public static final int OUTPUT_URAD = 0x09;
    public static final int OUTPUT_C1 = 0x0A;
    public static final int OUTPUT_C14 = 0x0B;
    public static final int OUTPUT_CS = 0x0C;

    /**
     * Both are set to the full outgoing :BS command, checksum included, each time
     * sendLeicaSettings(14 args) builds one.
     */
    public static volatile String last_bs_sent = "";
    public static volatile String last_bs_received = "";

    public static String last_we_sent = "";

    public ABLeicaType model;

    /**
     * Message being assembled by handleRX. A ':' byte resets it, and every accepted byte is
     * appended until the carriage return hands it to the parser.
     */
    protected String rxString = "";
    
    Context context;

    private PreferencesManager prefs;

    /**
     * Stays null until a custom-region :BS decides between DISPLAY_ORDER_DEFAULT and
     * DISPLAY_ORDER_CUSTOM. While it is null, getDisplayOrder falls back to a value based on the
     * solver level.
     */
    private static Integer CURRENT_DISPLAY_ORDER;

    GunProfile lastProfile = new GunProfile();

    /**
     * App wind-speed unit code last mapped from a custom-region :BS.
     */
    int wsunits = 1;

    /**
     * Region code from the first field of the last :BS. It picks the unit preferences and is
     * echoed in outgoing :BS commands.
     */
    public int region = REGION_EU;

    public static int ZERO_RANGE = ABLeicaRx.ZERO_100M;
    public static final int ZERO_GEE = 0x00;
    public static final int ZERO_100M = 0x01;
    public static final int ZERO_200M = 0x02;
    public static final int ZERO_300 = 0x03;

    public static int tempC;
    public static int pressureMbar;

    static String TAG  = "ABLeicaRx";

    /**
     * context is used for every broadcast, and prefs is read and written while :BS messages are
     * processed and settings are built.
     */
    public ABLeicaRx(Context context, PreferencesManager prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * Copies the whole chunk to rxStringRawCommunicationQueue as ISO-8859-1 text, then scans it
     * byte by byte, so one message may span several chunks and one chunk may hold several
     * messages.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean handleRX(byte[] rx) {

		/*
         * Leica commands are a string starting with ":" and ending in <CR>.
		 *
		 * Parse one symbol at a time; a ":" starts a new string, and on <CR>
		 * the collected string is handed to parseLeicaRxData().
		 */
        BluetoothLeService.rxStringRawCommunicationQueue = new String(rx, StandardCharsets.ISO_8859_1);

        for (byte b : rx) {
            // Keeps only letters, digits, carriage return and the characters : + - space , and .;
            // any other byte is silently dropped. Bytes above 0x7F are negative here and so fail
            // every test.
            if (Character.isAlphabetic(b) || Character.isDigit(b) || (b == 0x0d) || (b == ':')
                    || (b == '+') || (b == '-') || (b == ' ') || (b == ',') || (b == '.')) {
                // A ':' starts a new message and discards any partly gathered text.
                if (b == ':')
                    rxString = ":";
                else if (b == 0x0d) {
                    // rxString is not cleared here, so it stays unchanged until the next ':'
                    // arrives.
                    parseLeicaRxData(rxString);
                } else {
                    rxString += String.format(Locale.US, "%c", b);
                }
            }
        }

        // Always reports the chunk as handled, whatever it contained.
        return true;
    }

    /**
     * Splits the message on commas and spaces, so empty fields vanish and every field shifts one
     * place left. The first token picks the handler. :AB, :AK and :RA are tested on their own,
     * while :NA through :A+ form one else-if chain. Unless a branch returns early, every message
     * ends with an RX broadcast that carries both the type and the raw text.
     */
    public void parseLeicaRxData(String s) {
        StringTokenizer st;
        String resp;

        Log.d("BLE", "RX: " + s);

        st = new StringTokenizer(s, ", ");
        // An empty message produces no broadcast at all.
        if (!st.hasMoreTokens())
            return;
        resp = st.nextToken();
        if (resp.equals(":AB")) {

            // A failed checksum here, and in every other checked branch, returns before the RX
            // broadcast.
            if (!verifyChecksum(s)) {
                return;
            }

            try {
                // Any missing or non-numeric field throws, and the empty catch block swallows it.
                // Fields parsed before the bad one keep their new values, and no dump broadcast is
                // sent.
                curHoldSetting = Integer.parseInt(st.nextToken());

                el = Double.parseDouble(st.nextToken());
                wd1 = Double.parseDouble(st.nextToken());
                wd2 = Double.parseDouble(st.nextToken());
                rng = Double.parseDouble(st.nextToken());

                ws1 = Double.parseDouble(st.nextToken());
                ws2 = Double.parseDouble(st.nextToken());
                // Wind direction arrives in ticks of 30 per unit, for example 90 becomes 3.0;
                // sendLeicaSettings multiplies by 30 to reverse this.
                wd = Double.parseDouble(st.nextToken()) / 30.0;
                energy = Double.parseDouble(st.nextToken());
                velocity = Double.parseDouble(st.nextToken());
                inc = Double.parseDouble(st.nextToken());

                // Skips two fields. The inclination parsed just before is then replaced by the
                // field that follows, and only that later value is stored in Preferences.
                st.nextToken();
                st.nextToken();
                inc = Double.parseDouble(st.nextToken());
                Preferences.inclination = inc;
                Preferences.instance.saveSettings();

                Intent i = new Intent("ACTION_BALLISTICS_DUMP");
                context.sendBroadcast(i);
            } catch (Exception exc) {

            }
        }
        if (resp.equals(":AK")) {
            // Clears the missed-ack count and sets both ack flags. sendLeicaSettings clears
            // ack_received before each send.
            no_ack_counter = 0;
            ack_received = true;
            device_ack_received = true;
        }

        if (resp.equals((":RA"))) {
            // A :RA message drops the Bluetooth connection at once.
            BluetoothLeService.mBluetoothLeService.disconnect();
        }

        if (resp.equals(":NA")) {
            device_ack_received = false;
            nack_received = true;
        } else if (resp.equals(":BS")) {
            /* device settings */

            if (!verifyChecksum(s)) {
                return;
            }

            // Fields in the :BS settings branch are parsed outside any try block, so a malformed
            // field throws out of this method and skips the final broadcast.
            region = Integer.parseInt(st.nextToken());

            // REGION_EU sets every unit preference to code 2; REGION_US, REGION_CUSTOM and any
            // other code set them to 1. Custom regions then replace wind, range and temperature
            // units below.
            if (region == REGION_EU) {
                prefs.setRangeUnits(2);
                prefs.setTempUnits(2);
                prefs.setPressureUnits(2);
                prefs.setWindSpeedUnits(2);
                prefs.setMVUnits(2);
                prefs.setDimUnits(2);
                prefs.setBWUnits(2);
            } else {
                prefs.setRangeUnits(1);
                prefs.setTempUnits(1);
                prefs.setPressureUnits(1);
                prefs.setWindSpeedUnits(1);
                prefs.setMVUnits(1);
                prefs.setDimUnits(1);
                prefs.setBWUnits(1);
            }

            // Field order here matches the command built by sendLeicaSettings(14 args): region,
            // mode, scope units (skipped), brightness, auto-off, wind direction, wind speed, then
            // temperature (skipped).
            MODE = Integer.parseInt(st.nextToken());
            st.nextToken();
            BRIGHTNESS = Integer.parseInt(st.nextToken());
            AUTO_OFF = Integer.parseInt(st.nextToken());
            double lastWd = wd;
            wd = Integer.parseInt(st.nextToken()) / 30.0;
            if (Math.abs(lastWd) != Math.abs(wd)) {
            }
            double astWs =  ws1;
            ws1 = Double.parseDouble(st.nextToken());
            if (Math.abs(astWs) != Math.abs(ws1)) {
            }
            st.nextToken();
            // Only a custom region reads the trailing fields. A parse failure in them is
            // swallowed, which leaves the display order and any units not yet set unchanged.
            if (region == REGION_CUSTOM) {
                try {
                    // Skips the barometric field, which sendLeicaSettings always sends as 1.
                    st.nextToken();
                    int ws = Integer.parseInt(st.nextToken());
                    // map the device's wind speed units to the app's
                    switch (ws) {
                        // Device code 0 becomes app code 2, 1 becomes 3, and 2 or anything else
                        // becomes 1; sendLeicaSettings applies the reverse mapping.
                        case 0x00:
                            wsunits = 2;
                            break;
                        case 0x01:
                            wsunits = 3;
                            break;
                        case 0x02:
                            wsunits = 1;
                            break;
                        default:
                            wsunits = 1;
                            break;
                    }
                    prefs.setWindSpeedUnits(wsunits);
                    int ru = Integer.parseInt(st.nextToken());
                    // Range and temperature units outside 1 to 2 fall back to 1, for example a
                    // received 5 stores 1.
                    if ((ru >= 0x01) && (ru <= 0x02)) {
                        prefs.setRangeUnits(ru);
                    } else {
                        prefs.setRangeUnits(1);
                    }
                    int tu = Integer.parseInt(st.nextToken());
                    if ((tu >= 0x01) && (tu <= 0x02)) {
                        prefs.setTempUnits(tu);
                    } else {
                        prefs.setTempUnits(1);
                    }
                    // Skips the pressure unit field; the pressure preference keeps the value set
                    // by the region branch above.
                    st.nextToken();

                    int nextToken;
                    nextToken = Integer.parseInt(st.nextToken()); //  DISPLAY_ORDER_CUSTOM  1
                    // Each display field is clamped on its own. Timing outside 1 to 3 becomes 1,
                    // and the first slot outside 1 to 5 becomes 2, so the first slot can never be
                    // off.
                    if (nextToken < DISPLAY_TIMING_1_SEC || nextToken > DISPLAY_TIMING_3_SEC) {
                        nextToken = DISPLAY_TIMING_DEFAULT;
                    }
                    int DISPLAY_TIMING_SETTING = nextToken;

                    nextToken = Integer.parseInt(st.nextToken()); // DISPLAY_OPTION_FIRST_CUSTOM 2
                    if (nextToken < DISPLAY_OPTION_EHR || nextToken > DISPLAY_OPTION_WEZ) {
                        nextToken = DISPLAY_OPTION_FIRST_DEFAULT;
                    }
                    int DISPLAY_OPTION_FIRST_SETTING = nextToken;

                    nextToken = Integer.parseInt(st.nextToken()); // DISPLAY_OPTION_SECOND_CUSTOM 3
                    if (nextToken < DISPLAY_OPTION_OFF || nextToken > DISPLAY_OPTION_WEZ) {
                        // An out-of-range second slot takes the default for the current
                        // rangefinder: off when its name is GPROSE, ignoring case, and windage
                        // otherwise.
                        nextToken = BluetoothLeService.rangefinderName.equalsIgnoreCase("GPROSE")?DISPLAY_OPTION_SECOND_DEFAULT_SE:DISPLAY_OPTION_SECOND_DEFAULT_BASIC;
                    }
                    int DISPLAY_OPTION_SECOND_SETTING = nextToken;

                    nextToken = Integer.parseInt(st.nextToken()); // DISPLAY_OPTION_THIRD_CUSTOM 5
                    if (nextToken < DISPLAY_OPTION_OFF || nextToken > DISPLAY_OPTION_WEZ) {
                        // An out-of-range third slot becomes WEZ when the solver level is 5 or
                        // more, and off otherwise.
                        nextToken =  isSPAEnabled() ? DISPLAY_OPTION_THIRD_DEFAULT_WEZ : DISPLAY_OPTION_THIRD_DEFAULT_BASIC;
                    }
                    int DISPLAY_OPTION_THIRD_SETTING = nextToken;

                    // The order counts as default only when all four settings equal the defaults
                    // for this rangefinder and solver level. The custom values are stored only in
                    // the other case, so values already held are kept when the device reports
                    // defaults.
                    if ((DISPLAY_TIMING_SETTING == DISPLAY_TIMING_DEFAULT) &&
                            (DISPLAY_OPTION_FIRST_SETTING == DISPLAY_OPTION_FIRST_DEFAULT) &&
                            (BluetoothLeService.rangefinderName.equalsIgnoreCase("GPROSE") ?
                                    (DISPLAY_OPTION_SECOND_SETTING == DISPLAY_OPTION_SECOND_DEFAULT_SE):
                                    (DISPLAY_OPTION_SECOND_SETTING == DISPLAY_OPTION_SECOND_DEFAULT_BASIC)) &&
                            (isSPAEnabled() ?
                                    DISPLAY_OPTION_THIRD_SETTING == DISPLAY_OPTION_THIRD_DEFAULT_WEZ :
                                    DISPLAY_OPTION_THIRD_SETTING == DISPLAY_OPTION_THIRD_DEFAULT_BASIC)){
                        CURRENT_DISPLAY_ORDER = DISPLAY_ORDER_DEFAULT;
                    } else {
                        CURRENT_DISPLAY_ORDER = DISPLAY_ORDER_CUSTOM;
                        DISPLAY_TIMING_CUSTOM = DISPLAY_TIMING_SETTING;
                        DISPLAY_OPTION_FIRST_CUSTOM = DISPLAY_OPTION_FIRST_SETTING;
                        DISPLAY_OPTION_SECOND_CUSTOM = DISPLAY_OPTION_SECOND_SETTING;
                        DISPLAY_OPTION_THIRD_CUSTOM = DISPLAY_OPTION_THIRD_SETTING;
                    }
                } catch (Exception ex) {

                }
            }
            // These broadcasts are sent for every :BS that passes the checksum, whether or not the
            // custom fields parsed.
            Intent weatherUpdatedIntent = new Intent();
            weatherUpdatedIntent.setAction("com.ab.broadcast.WEATHER_UPDATED");
            context.sendBroadcast(weatherUpdatedIntent);

            Intent i1 = new Intent();
            i1.setAction("com.ab.broadcast.ACTION_GET_RFSETTINGS");
            context.sendBroadcast(i1);

            // Sends a :BS command, rebuilt from the state just parsed, back to the device.
            sendLeicaSettings();

        } else if (resp.equals(":SL")) {
            /* shot data */
            if (!verifyChecksum(s)) {
                return;
            }

            // Range, elevation and windage are stored both in the lrf_ fields and in the generic
            // rng, el and wd1 fields used below.
            lrf_range = Double.parseDouble(st.nextToken());
            rng = lrf_range;

            ou = Integer.parseInt(st.nextToken());
            // The hold setting is taken from the inherited scope_units field, not from the ou
            // field just parsed.
            curHoldSetting = scope_units;

            lrf_elevation = Double.parseDouble(st.nextToken());
            el = lrf_elevation;

            lrf_windage = Double.parseDouble(st.nextToken());
            wd1 = lrf_windage;

            lrf_tof = Double.parseDouble(st.nextToken());
            lrf_reme = Double.parseDouble(st.nextToken());

            lrf_velocity = Double.parseDouble(st.nextToken());
            // The trailing inclination and azimuth fields are optional. If they are missing or
            // bad, the error is swallowed and the earlier values are kept.
            try {
                st.nextToken();
                inc = Double.parseDouble(st.nextToken());
                az = Double.parseDouble(st.nextToken());
                Preferences.inclination = inc;
                Preferences.azimuth = az;
                Preferences.instance.saveSettings();
                st.nextToken();
            } catch (Exception exc) {

            }


            // Converts elevation and both windage values with FieldGrabber, using mode 14, the
            // hold setting and the range. wd2 is not set by :SL, so it is converted from whatever
            // it held before.
            el = FieldGrabber.GetValue(el, 14,
                    curHoldSetting, true, rng);
            wd1 = FieldGrabber.GetValue(wd1, 14,
                    curHoldSetting, true, rng);
            wd2 = FieldGrabber.GetValue(wd2, 14,
                    curHoldSetting, true, rng);

            Intent i1 = new Intent("ACTION_BALLISTICS_DUMP");
            context.sendBroadcast(i1);
            Globals.refresh_reticle = true;
        } else if (resp.equals(":GS")) {
            /* get sensor data */
            if (!verifyChecksum(s)) {
                return;
            }

            // Sensor fields in order: temperature, pressure, two skipped fields, azimuth, wind
            // speed, and wind direction in ticks of 30.
            temp = Double.parseDouble(st.nextToken());
            pressure = Double.parseDouble(st.nextToken());
            st.nextToken();
            st.nextToken();
            az = Double.parseDouble(st.nextToken());
            ws1 = Double.parseDouble(st.nextToken());
            wd = Double.parseDouble(st.nextToken()) / 30.0;

            if (context != null) {
                Intent i = new Intent();
                i.setAction("com.ab.broadcast.SENSOR_UPDATED");
                context.sendBroadcast(i);
            }
        } else if (resp.equals(":GK")) {
            /* license key and solver level */
            if (!verifyChecksum(s)) {
                return;
            }

            Integer key = Integer.parseInt(st.nextToken());
            Integer level = Integer.parseInt(st.nextToken());

            // When offline, the device reports level 0 with a different key, a positive level was
            // known before, and a key is remembered, the remembered key is sent back instead of
            // being replaced. Clearing device_key to -1 means the next :GK is accepted normally.
            if ((context != null) &&
                    !Utilities.hasInternet(context) &&
                    (level == 0) &&      // unknown
                    (device_solver_level > 0) && // what we had before
                    (key != device_key) &&      // key different
                    (device_key != -1)) {       // and we remember a key

                BluetoothLeService.mBluetoothLeService.sendLicenseKey(device_key);
                device_key = -1;
                return;
            } else {
                device_solver_level = level;
                device_key = key;
                // Records today's date as day/month/year in last_login each time a :GK is
                // accepted.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Preferences.last_login = sdf.format(new Date());
                // SOLVER_CHANGED is broadcast only when a stored nonzero level differs from the
                // device's level. A stored 0 is replaced without notice.
                if (((Preferences.solver_level != 0) && (Preferences.solver_level != device_solver_level))) {
                    Preferences.solver_changed = true;
                    if (context != null) {
                        Intent i = new Intent();
                        i.setAction("com.ab.broadcast.SOLVER_CHANGED");
                        context.sendBroadcast(i);
                    }
                }
                Preferences.solver_level = device_solver_level;
                Preferences.instance.saveSettings();
                // Starts a ProvisioningTask unless deviceID contains both "---" and the stored
                // Preferences.deviceID.
                if (!deviceID.contains("---") || !deviceID.contains(Preferences.deviceID)) {
                    ProvisioningTask pt = new ProvisioningTask();
                    pt.execute("");
                }
                Globals.refresh_reticle = true;
            }


        } else if (resp.equals(":SK")) {
        /* set license level */
            device_solver_level = Integer.parseInt(st.nextToken());

            // solver_changed is set when a stored nonzero level changes or when the new level is
            // 5. It is never cleared here, so a flag left set earlier also triggers the broadcast
            // below.
            if ((((Preferences.solver_level != 0) && (Preferences.solver_level != device_solver_level)))
                    || (device_solver_level == 5)) {
                Preferences.solver_changed = true;
            }
            Preferences.solver_level = device_solver_level;
            Preferences.instance.saveSettings();

            if (Preferences.solver_changed && (context != null)) {
                Intent i = new Intent();
                i.setAction("com.ab.broadcast.SOLVER_CHANGED");
                context.sendBroadcast(i);
            }

            Globals.refresh_reticle = true;
        } else if (resp.equals(":GI")) {
        /* get the device ID */
            deviceID = st.nextToken();
            // Stores the raw ID token, which :GK later compares against.
            Preferences.deviceID = deviceID;
            Preferences.instance.saveSettings();
        } else if (resp.equals(":VR")) {
        /* firmware version */
            device_sw_version = Integer.parseInt(st.nextToken());
            // Keeps the software version both as a number and as its decimal string, followed by a
            // second version number.
            device_fw_version = String.valueOf(device_sw_version);
            device_ab_version = Integer.parseInt(st.nextToken());
        } else if (resp.equals(":A+")) {
            // send a data dump
            BluetoothLeService.sendMessage(new BTEvent(":DD") {
                // Queued on BluetoothLeService, so the dump is sent when the queue runs this
                // event, not during parsing.
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.sendDataDump();
                }
            });
        }

        // Rebroadcasts every message that reached here with its type token and full text,
        // including unknown types and :AB messages whose fields failed to parse.
        if (context != null) {
            Intent i = new Intent();
            i.setAction("com.ab.broadcast.RX");
            i.putExtra("messageType", resp);
            i.putExtra("message", s);
            context.sendBroadcast(i);
        }
    }

    /**
     * XORs every character except the last three, then XORs the result with 13 for the carriage
     * return and with 0xab. For example, an XOR of 0x41 gives 0x41^0x0d=0x4c, then 0x4c^0xab=0xe7,
     * which formats as "E7" plus a carriage return.
     */
    public boolean VerifyChecksum(String rx) {
        /* rx is the received string, including checksum */

        char cstr[];

        // Requires at least three characters; a shorter string makes substring throw.
        cstr = rx.substring(0, rx.length() - 3).toCharArray();
        int sum = 0;

        for (char aCstr : cstr) {
            sum = sum ^ aCstr;
        }

        // checksum also covers the <CR>, then is xored with 0xab
        sum = sum ^ 13 ^ 0xab;

        /*
         * format the checksum with a trailing <CR> and compare it
         * against the end of the received string.
         */
        String xc = String.format("%02X%c", sum, 0x0d);
        // Passes when the formatted three-character checksum contains the received string's last
        // two characters.
        boolean checkit = xc.contains(rx.substring(rx.length() - 2));
        if (!checkit) {
            Log.v(TAG, "Checksum error");
        }
        return checkit;
    }

    /**
     * Queues a command that either sets a temperature override with two decimals and a dot
     * separator, so 21.456 is sent as ":TO,S,21.46", or clears it with ":TO,C".
     */
    public void sendTempOverride(final double adjustedTemp, final boolean OVERRIDE) {

        BluetoothLeService.sendMessage(new BTEvent(":EG") {
            @Override
            public void run() {
                if (OVERRIDE) {
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.US, ":TO,S,%1.2f\r", adjustedTemp), false);
                } else {
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(":TO,C\r", false);
                }

            }
        });

    }


    /**
     * Replaces the solver level with the model's licence level and broadcasts the change. context
     * must be non-null here, because it is used without a check.
     */
    public void setModel(ABLeicaType model) {
        this.model = model;
        device_solver_level = (model.getLicenseLevel());
        Intent k = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(k);
    }

    /**
     * Solver levels of 5 or more count as SPA-enabled, which picks the WEZ defaults for the third
     * display slot.
     */
    private boolean isSPAEnabled() {
        return (Preferences.solver_level >= 5 );
    }

    /**
     * Returns the order decided by the last custom-region :BS. Before one arrives, SPA-enabled
     * units get 5, which matches no case in sendLeicaSettings and so takes its custom branch,
     * using the custom fields as held (initially 1, 2, 1, 2).
     */
    public int getDisplayOrder(boolean spaEnabled) {
        if (CURRENT_DISPLAY_ORDER != null) {
            return CURRENT_DISPLAY_ORDER;
        } else {
            return spaEnabled ? 5 : DISPLAY_ORDER_DEFAULT;
        }
    }


    /**
     * Collects units, display slots, wind and temperature from preferences and the shared state,
     * then passes them to the overload that formats and queues the :BS command.
     */
    public void sendLeicaSettings(){
        final int displayRange, displayTemp, displaySpeed, leicaWindunits,  displayTiming, leicaFirst, leicaSecond, leicaThird;

        // This is for settings broadcasts
        displayRange = prefs.getRangeUnits();
        displayTemp = prefs.getTempUnits();

        int displayPressure = prefs.getPressureUnits();
        int displayWind = prefs.getWindSpeedUnits();

        // A wind unit outside 1 to 3 is sent as 1, and the mapping then turns app 1 into device 2,
        // app 3 into 1, and app 2 into 0.
        displaySpeed = (displayWind < 1 || displayWind > 3) ? 1 : displayWind;

        // map the app's wind speed units to the device's
        leicaWindunits = displaySpeed == 1 ?
                2 : displaySpeed == 3 ?
                1 : 0;

        boolean spaEnabled = isSPAEnabled();
        // The default branch recomputes the defaults from the rangefinder name and solver level.
        // The custom branch sends the stored custom values unchanged.
        switch (getDisplayOrder(spaEnabled)) {
            case DISPLAY_ORDER_DEFAULT:
                displayTiming = DISPLAY_TIMING_DEFAULT;
                leicaFirst = DISPLAY_OPTION_FIRST_DEFAULT;
                leicaSecond = BluetoothLeService.rangefinderName.equalsIgnoreCase("GPROSE")?DISPLAY_OPTION_SECOND_DEFAULT_SE:DISPLAY_OPTION_SECOND_DEFAULT_BASIC;
                leicaThird = spaEnabled ? DISPLAY_OPTION_THIRD_DEFAULT_WEZ : DISPLAY_OPTION_THIRD_DEFAULT_BASIC;
                break;

            case DISPLAY_ORDER_CUSTOM:
            default:
                displayTiming = DISPLAY_TIMING_CUSTOM;
                leicaFirst = DISPLAY_OPTION_FIRST_CUSTOM;
                leicaSecond = DISPLAY_OPTION_SECOND_CUSTOM;
                leicaThird = DISPLAY_OPTION_THIRD_CUSTOM;
                break;
        }

        // Scope units come from the active profile, or 1 when no profile is active.
        Profile currentProfile = LocalProfileManager.getActiveProfile();
        int scopeUnit = (currentProfile !=null) ? currentProfile.scopeUnits : 1;

        // The barometric field is always 1. Wind direction is converted back to ticks, so 3.0
        // becomes 90.
        sendLeicaSettings(
                region,
                scopeUnit,
                (int)Math.round(wd * 30.0),  // wind direction in ticks
                ws1,
                temp,
                1,
                leicaWindunits ,
                displayRange,
                displayTemp,
                displayPressure,
                displayTiming,
                leicaFirst,
                leicaSecond,
                leicaThird
        );
    }

    /**
     * Builds the :BS command with its checksum, records it in last_bs_sent and last_bs_received,
     * and queues the send. Fields follow the order that the :BS parser reads, and Locale.ENGLISH
     * keeps the decimal separator a dot in the two %.3f fields.
     */
    public void sendLeicaSettings(
                                  final int region,
                                  final int windageUnits,
                                  final int inMils,
                                  final double baroWindSpeed,
                                  final double baroTemp,
                                  final int barometricPress,
                                  final int leicaWindunits,
                                  final int leicaRange,
                                  final int leicaTemp,
                                  final int leicaPress,
                                  final int leicaTiming,
                                  final int leicaFirst,
                                  final int leicaSecond,
                                  final int leicaThird
    ) {
        final String command = BluetoothLeService.appendCheckSum(String.format(Locale.ENGLISH, "%s,%d,%d,%d,%d,%d,%d,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                ":BS",
                region,
                MODE,
                windageUnits,
                BRIGHTNESS,
                AUTO_OFF,
                inMils,
                baroWindSpeed,
                baroTemp,
                barometricPress,
                leicaWindunits,    //  Windspeed Units
                leicaRange,
                leicaTemp,
                leicaPress,
                leicaTiming,
                leicaFirst,
                leicaSecond,
                leicaThird));


        last_bs_sent = command;
        last_bs_received = command;

        BluetoothLeService.sendMessage(new BTEvent("BS_DD") {
            @Override
            public void run() {
                Log.i(TAG, "Sending LEICA BS");
                // Clears both flags just before sending, so that only an :AK or :NA handled by
                // parseLeicaRxData after this send can set them.
                DeviceData.ack_received = false;
                DeviceData.nack_received = false;
                BluetoothLeService.mBluetoothLeService.serialSendMessage(command.getBytes());
                BluetoothLeService.mBluetoothLeService.waitForAck();
            }
        });
    }

}
