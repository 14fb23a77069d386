/*
 * Holds the app's settings as static fields and stores them in Android SharedPreferences as one
 * JSON array, where each setting's position in the array defines what it is. saveSettings limits
 * the current profile number according to the solver level, writes the array under a single key,
 * and asks BluetoothLeService for a sync when the text differs from the previous save.
 * loadSettings reads the array back in the same order and uses defaults for trailing entries that
 * are missing. It then raises or expires the solver level; when nothing is stored, it writes the
 * current defaults instead. toAmplitudeJSON builds a keyed JSON object from most of the same
 * fields. The index order in saveSettings and loadSettings must stay identical.
 */
package com.telradex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.telradex.common.bluetooth.BluetoothLeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences extends ManagerBase {
    /**
     * Set by the first Preferences constructed and kept after that; later instances do not replace
     * it.
     */
    public static Preferences instance;
    public static final int SOLVER_UNKNOWN = 0;
    public static final int SOLVER_COMM = 1;
    public static final int SOLVER_ABU = 2;
    public static final int SOLVER_SPORT = 3;
    public static final int SOLVER_ELITE = 4;
    public static final int SOLVER_ABPLUS = 5;
    /**
     * Not final and not assigned here, so it starts at 0; loadSettings compares solver_level
     * against it when deciding whether an old login expires the level.
     */
    public static int SOLVER_MINLEVEL;
    public static final int SUBSCRIPTION_FREE = 0;
    public static final int SUBSCRIPTION_ELITE = 1;
    public static final int SUBSCRIPTION_PRO = 2;
    public static final int SUBSCRIPTION_ABX = 3;
    public static final double MAX_TOF = 15.0D;
    /**
     * Saved at array index 43 and read back by loadSettings, but left out of toAmplitudeJSON.
     */
    private static String refresh_token="";
    /**
     * Text of the last array written by saveSettings, kept only to detect changes between saves.
     * It starts empty and loadSettings never sets it, so the first non-empty save in a process
     * always raises the sync flag.
     */
    private static String saved_str = "";
    public static int solver_level = 0;
    public static int subscription_level = 0;
    public static int solution_view = 1;
    public static final int MAIN_RETICLE = 1;
    public static final int MAIN_RC = 2;
    public static final int MAIN_TARGETS = 3;
    /**
     * Each unit field defaults to 1, the value of the first constant in the group that follows it.
     */
    public static int bd_units = 1;
    public static final int BD_IN = 1;
    public static final int BD_CM = 2;
    public static int bw_units = 1;
    public static final int BW_GR = 1;
    public static final int BW_GM = 2;
    public static int range_units = 1;
    public static final int YARDS = 1;
    public static final int METERS = 2;
    public static int mv_units = 1;
    public static final int MV_FPS = 1;
    public static final int MV_MPS = 2;
    public static int temp_units = 1;
    public static final int TEMP_F = 1;
    public static final int TEMP_C = 2;
    public static int alt_units = 1;
    public static final int ALT_FT = 1;
    public static final int ALT_M = 2;
    static int pressure_units = 1;
    public static final int PRES_INHG = 1;
    public static final int PRES_MBAR = 2;
    public static int gp_units = 1;
    public static final int GP_IN = 1;
    public static final int GP_CM = 2;
    public static final int GP_MM = 3;
    public static int wind_speed_units = 1;
    public static final int MPH = 1;
    public static final int MPS = 2;
    public static final int KPH = 3;
    public static int rc_range_min = 100;
    public static int rc_range_max = 800;
    public static int rc_range_step = 50;
    private static final int MAX6 = 800;
    public static double tc_range_1 = 100.0D;
    public static double tc_range_2 = 200.0D;
    public static double tc_range_3 = 300.0D;
    public static double tc_range_4 = 400.0D;
    public static double tc_range_5 = 500.0D;
    public static double ws2 = 0.0D;
    public static double densityAltitude = 0.0D;
    public static double range = 0.0D;
    public static final int MIN1 = 20;
    public static final int MIN2 = 25;
    public static final int MIN3 = 100;
    public static final int MIN4 = 200;
    public static final int MIN5 = 300;
    public static final int INC1 = 5;
    public static final int INC2 = 10;
    public static final int INC3 = 20;
    public static final int INC4 = 25;
    public static final int INC5 = 50;
    public static final int INC6 = 100;
    public static final int TARGET_IPSC = 1;
    public static final int TARGET_CIRCLE = 3;
    public static final int TARGET_RECTANGLE = 2;
    public static final int TARGET_PRAIRIE_DOG = 4;
    public static final int TARGET_COYOTE = 5;
    public static final int TARGET_WHITE_TAIL_DEER = 6;
    public static final int TARGET_ELK = 7;
    /**
     * Key of the single SharedPreferences string that holds the whole settings array.
     */
    private static final String PREFS_STRING = "PREFS-101";
    static String weather_report = "---";
    static String weather_city = "Pull Down to Refresh";
    static String weather_gps = "---";
    static String weather_icon = "";
    public static int weather_source = 1;
    public static final int WEATHER_SOURCE_AUTO = 1;
    public static final int WEATHER_SOURCE_MANUAL = 2;
    public static final int WEATHER_SOURCE_DEVICE = 3;
    static int altitude_source = 1;
    static final int ALTITUDE_SOURCE_AUTO = 1;
    static final int ALTITUDE_SOURCE_MANUAL = 2;
    static double longitude = 0.0D;
    public static double latitude = 40.0D;
    public static double altitude = 0.0D;
    public static double temperature = 59.0D;
    public static double pressure = 29.92D;
    public static double humidity = 50.0D;
    public static double ws = 0.0D;
    public static double wd = 0.0D;
    public static double azimuth = 0.0D;
    public static double inclination = 0.0D;
    public static double targetSpeed = 0.0D;
    /**
     * Written at index 0 and overwritten by the stored value on load, so a saved array brings back
     * the version it was written with.
     */
    public static int version = 101;
    public static int curProfileNum = 1;
    private static int bypass_startup = 0;
    static boolean show_sfp_warning = true;
    private static boolean skip_login = false;
    public static String last_login = "";
    public static int old_solver_level = 0;
    /**
     * Day limit used by loadSettings: a last login this many days old or older resets solver_level
     * when it is above SOLVER_MINLEVEL.
     */
    private static final int MAX_DAYS = 30;
    public static boolean date_expired = false;
    public static String deviceID = "";
    public static boolean allowHapticFeedback = true;
    public static boolean solver_changed = false;
    public static boolean stayconnected = false;
    public static int targetDirection = 1;
    public static final int TARGET_DIRECTION_LEFT = 0;
    public static final int TARGET_DIRECTION_RIGHT = 1;
    public static final int HALF_CM_CLICK = 5;
    public static final int ONE_CM_CLICK = 4;
    public static final int MILS = 1;
    public static final int MOA = 2;
    public static final int QUARTER_MOA = 3;
    public static final int SMOA = 8;
    public static final int INCHES = 6;
    public static final int CM = 7;

    public static boolean screenLock = false;
    public static int adj_on = 1;
    public static int sd_on = 1;
    public static int hcor_on = 1;
    public static int hold_type = 0;
    public static final int HOLD_ARROW = 0;
    public static final int HOLD_LETTER = 1;
    public static final int HOLD_POSITIVE = 2;
    public static int hold_type_table = 1;
    public static int theme_mode = 0;
    public static final int THEME_AUTO = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    public static int target_type = 1;
    /**
     * Saved at array index 42 next to refresh_token, and likewise left out of toAmplitudeJSON.
     */
    private static String access_token = "";
    public static int wez_graph_type = 0;
    public static double wez_width = 10;
    public static double wez_height = 10;
    public static double wez_radius = 10;
    public static final int WEZ_GRAPH_SHOT_SIMULATION = 0;
    public static final int WEZ_GRAPH_VERTICAL_UNCERTAINTY = 1;
    public static final int WEZ_GRAPH_HORIZONTAL_UNCERTAINTY = 2;
    public static final int WEZ_GRAPH_PHIT = 3;
    public static int calibration_type = 0;
    public static final int CAL_MV = 0;
    public static final int CAL_CDF = 1;
    public static final int CAL_DSF = 2;
    public static boolean stream_wind = false;
    public static int firebase_level = 0;
    public static final int WIND_DOF = 0;
    public static final int WIND_NORTH = 1;
    public static int wind_type = 0;

    public static boolean active_speech = false;
    public static boolean notifications = false;
    public static boolean profile_display_full_card = true;

    /**
     * Takes its storage access from ManagerBase through the inherited preferences() and
     * editPreferences() calls used below.
     */
    public Preferences(Context ctx) {
        super(ctx);
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * Writes every persisted field into one positional JSON array, stores it, and flags a sync
     * when the stored text changed.
     */
    public void saveSettings() {
        // Limits the profile number by solver level: level 1 or below allows only profile 1, level
        // 2 allows up to 5, and level 3 allows up to 10. For example, level 2 with profile 7
        // resets to 1. Levels 4 and above are not limited.
        if (solver_level <= 1 && curProfileNum > 1)
        {
            curProfileNum = 1;
        }
        if (solver_level == 2 && curProfileNum > 5)
        {
            curProfileNum = 1;
        }
        if (solver_level == 3 && curProfileNum > 10)
        {
            curProfileNum = 1;
        }
        String str = "";
        JSONArray ja;
        ja = new JSONArray();
        try {
            // Each index here must match the order in which loadSettings reads with i++; inserting
            // or reordering an entry would shift every later setting on the next load.
            ja.put(0, version);
            ja.put(1, curProfileNum);
            ja.put(2, temperature);
            ja.put(3, pressure);
            ja.put(4, humidity);
            ja.put(5, azimuth);
            ja.put(6, inclination);
            ja.put(7, altitude);
            ja.put(8, wd);
            ja.put(9, ws);
            ja.put(10, targetSpeed);
            ja.put(11, latitude);
            ja.put(12, range_units);
            ja.put(13, mv_units);
            ja.put(14, bd_units);
            ja.put(15, bw_units);
            ja.put(16, temp_units);
            ja.put(17, alt_units);
            ja.put(18, wind_speed_units);
            ja.put(19, solution_view);
            ja.put(20, rc_range_min);
            ja.put(21, rc_range_max);
            ja.put(22, rc_range_step);
            ja.put(23, tc_range_1);
            ja.put(24, tc_range_2);
            ja.put(25, tc_range_3);
            ja.put(26, tc_range_4);
            ja.put(27, tc_range_5);
            // bypass_startup and skip_login are only stored and loaded in this file; nothing here
            // changes them.
            ja.put(28, bypass_startup);
            ja.put(29, weather_source);
            ja.put(30, weather_report);
            ja.put(31, weather_city);
            ja.put(32, weather_gps);
            ja.put(33, altitude_source);
            ja.put(34, longitude);
            ja.put(35, pressure_units);
            ja.put(36, weather_icon);
            ja.put(37, solver_level);
            ja.put(38, skip_login);
            ja.put(39, last_login);
            ja.put(40, date_expired);
            ja.put(41, deviceID);
            ja.put(42, access_token);
            ja.put(43, refresh_token);
            ja.put(44, show_sfp_warning);
            // Entries from this index on are the ones loadSettings treats as optional, so new
            // settings must be appended after the last index to stay readable by the fallback
            // logic.
            ja.put(45, gp_units);
            ja.put(46, subscription_level);
            ja.put(47, allowHapticFeedback);
            ja.put(48, targetDirection);
            ja.put(49, adj_on);
            ja.put(50, sd_on);
            ja.put(51, hcor_on);
            ja.put(52, screenLock);
            ja.put(53, ws2);
            ja.put(54, hold_type);
            ja.put(55, hold_type_table);
            ja.put(56, theme_mode);
            ja.put(57, densityAltitude);
            ja.put(58, target_type);
            ja.put(59, wez_graph_type);
            ja.put(60, wez_radius);
            ja.put(61, wez_width);
            ja.put(62, wez_height);
            ja.put(63, calibration_type);
            ja.put(64, stream_wind);
            ja.put(65, firebase_level);
            ja.put(66, range);
            ja.put(67, wind_type);
            ja.put(68, active_speech);
            ja.put(69, notifications);
            ja.put(70, stayconnected);
            ja.put(71, profile_display_full_card);
            // If a put throws, str stays empty and that empty string is what gets stored and
            // compared below.
            str = ja.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = editPreferences();
        editor.putString(PREFS_STRING, str);
        // apply() writes asynchronously; the in-memory fields are already the source of truth for
        // the rest of the app.
        editor.apply();

        // Only a change in the serialized text marks a Bluetooth sync as needed; saving identical
        // settings twice leaves the flag alone.
        if(! saved_str.equals(str)) {
            BluetoothLeService.sync_needed = true;
        }
        saved_str = str;
    }

    /**
     * Restores all static fields from the stored array, or stores the current defaults when the
     * key is absent or empty.
     */
    public  void loadSettings() {
        String jsonString = preferences().getString(PREFS_STRING, "");
        if ("".equals(jsonString)) {
            // With nothing stored, the static defaults declared above are saved so the next load
            // finds a full array.
            saveSettings();
        } else {
            JSONArray ja = null;
            try {
                // Entries 0 through 44 are read without individual fallbacks. If any of them is
                // missing or has the wrong type, the outer catch ends the load, and fields already
                // read keep their new values.
                ja = new JSONArray(jsonString);

                int i = 0;
                version = ja.getInt(i++);
                curProfileNum = ja.getInt(i++);
                temperature = ja.getDouble(i++);
                pressure = ja.getDouble(i++);
                humidity = ja.getDouble(i++);
                azimuth = ja.getDouble(i++);
                inclination = ja.getDouble(i++);
                altitude = ja.getDouble(i++);
                wd = ja.getDouble(i++);
                ws = ja.getDouble(i++);
                targetSpeed = ja.getDouble(i++);
                latitude = ja.getDouble(i++);
                range_units = ja.getInt(i++);
                mv_units = ja.getInt(i++);
                bd_units = ja.getInt(i++);
                bw_units = ja.getInt(i++);
                temp_units = ja.getInt(i++);
                alt_units = ja.getInt(i++);
                wind_speed_units = ja.getInt(i++);
                solution_view = ja.getInt(i++);

                rc_range_min = ja.getInt(i++);
                rc_range_max = ja.getInt(i++);
                rc_range_step = ja.getInt(i++);

                tc_range_1 = ja.getDouble(i++);
                tc_range_2 = ja.getDouble(i++);
                tc_range_3 = ja.getDouble(i++);
                tc_range_4 = ja.getDouble(i++);
                tc_range_5 = ja.getDouble(i++);

                bypass_startup = ja.getInt(i++);
                weather_source = ja.getInt(i++);
                weather_report = ja.getString(i++);
                weather_city = ja.getString(i++);
                weather_gps = ja.getString(i++);
                altitude_source = ja.getInt(i++);
                longitude = ja.getDouble(i++);
                pressure_units = ja.getInt(i++);
                weather_icon = ja.getString(i++);
                solver_level = ja.getInt(i++);
                skip_login = ja.getBoolean(i++);
                last_login = ja.getString(i++);
                date_expired = ja.getBoolean(i++);
                deviceID = ja.getString(i++);
                access_token = ja.getString(i++);
                refresh_token = ja.getString(i++);
                show_sfp_warning = ja.getBoolean(i++);
                // Entries added in later versions fall back to defaults when missing
                try{
                    gp_units = ja.getInt(i++);
                }catch(Exception e){
                    gp_units = 1;
                }
                try{
                    subscription_level = ja.getInt(i++);
                    // Any paid subscription lifts the solver to at least level 4. For example,
                    // subscription 2 with stored solver 3 becomes solver 4; solver 5 is left as
                    // is.
                    if(subscription_level >=1 && solver_level < 4 ){
                        solver_level = 4;
                    }
                }catch(Exception e){
                    subscription_level = 0;
                }
                try{
                    allowHapticFeedback = ja.getBoolean(i++);
                }catch(Exception e){
                    allowHapticFeedback = true;
                }
                try{
                    targetDirection = ja.getInt(i++);
                }catch(Exception e){
                    targetDirection = 1;
                }
                try{
                    adj_on = ja.getInt(i++);
                }catch(Exception e){
                    adj_on = 1;
                }
                try{
                    sd_on = ja.getInt(i++);
                }catch(Exception e){
                    sd_on = 1;
                }
                try{
                    hcor_on = ja.getInt(i++);
                }catch(Exception e){
                    hcor_on = 1;
                }
                try{
                    screenLock = ja.getBoolean(i++);
                }catch(Exception e){
                    screenLock = false;
                }
                try{
                    ws2 = ja.getDouble(i++);
                }catch(Exception e){
                    // An array without this entry copies the primary wind speed, so both wind
                    // values start out equal.
                    ws2 = ws;
                }
                try{
                    hold_type = ja.getInt(i++);
                }catch(Exception e){
                    hold_type = HOLD_ARROW;
                }
                try{
                    hold_type_table = ja.getInt(i++);
                }catch(Exception e){
                    hold_type_table = HOLD_LETTER;
                }
                try{
                    theme_mode = ja.getInt(i++);
                }catch(Exception e){
                    theme_mode = THEME_AUTO;
                }
                try{
                    densityAltitude = ja.getDouble(i++);
                }catch(Exception e){
                    densityAltitude = 0.0;
                }
                try{
                    target_type = ja.getInt(i++);
                }catch(Exception e){
                    target_type = 1;
                }
                try{
                    wez_graph_type = ja.getInt(i++);
                }catch(Exception e){
                    wez_graph_type = WEZ_GRAPH_SHOT_SIMULATION;
                }
                // These three values are read as a group; if any of them fails, all three go back
                // to 10, even if earlier ones in the group were read.
                try{
                    wez_radius = ja.getDouble(i++);
                    wez_width = ja.getDouble(i++);
                    wez_height = ja.getDouble(i++);
                }catch(Exception e){
                    wez_radius = 10;
                    wez_width = 10;
                    wez_height = 10;
                }

                try{
                    calibration_type = ja.getInt(i++);
                }catch(Exception e){
                    calibration_type = 0;
                }

                try{
                    stream_wind = ja.getBoolean(i++);
                }catch(Exception e){
                    stream_wind = false;
                }
                try{
                    firebase_level = ja.getInt(i++);
                }catch(Exception e){
                    firebase_level = 0;
                }
                try{
                    range = ja.getDouble(i++);
                }catch(Exception e){
                    range = 0;
                }
                try{
                    wind_type = ja.getInt(i++);
                }catch(Exception e){
                    wind_type = 0;
                }
                try{
                    active_speech = ja.getBoolean(i++);
                }catch(Exception e){
                    active_speech = false;
                }
                try{
                    notifications = ja.getBoolean(i++);
                }catch(Exception e){
                    notifications = false;
                }
                try{
                    stayconnected = ja.getBoolean(i++);
                }catch(Exception e){
                    stayconnected = false;
                }
                try {
                    profile_display_full_card = ja.getBoolean(i++);
                }catch (Exception e){
                    profile_display_full_card = true;
                }
                // A missing or one-character login date is replaced with today, which gives a
                // difference of zero days below.
                if(last_login == null || last_login.length() <= 1){
                    last_login = new SimpleDateFormat("dd/MM/yyyy",Locale.US).format(new Date());
                }
                String  currentDate = new SimpleDateFormat("dd/MM/yyyy",Locale.US).format(new Date());
                // Drop the solver level once the last login is too old
                if( getDateDiff(new SimpleDateFormat("dd/MM/yyyy", Locale.US) , last_login, currentDate) >= MAX_DAYS && solver_level > SOLVER_MINLEVEL) {
                    solver_level = 0;
                    date_expired = true;
                }
                // Applies the same profile limits as saveSettings after any level change above.
                // There is no check for level 1 or below here, so that limit only takes effect on
                // the next save or toAmplitudeJSON call.
                if (solver_level == 2 && curProfileNum > 5)
                {
                    curProfileNum = 1;
                }
                if (solver_level == 3 && curProfileNum > 10)
                {
                    curProfileNum = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds a named-key JSON object from the current fields, or returns null if a put fails. It
     * limits curProfileNum the same way saveSettings does, which changes the static field as a
     * side effect.
     */
    public static JSONObject toAmplitudeJSON() {
        if (solver_level <= 1 && curProfileNum > 1) {
            curProfileNum = 1;
        }
        if (solver_level == 2 && curProfileNum > 5) {
            curProfileNum = 1;
        }
        if (solver_level == 3 && curProfileNum > 10) {
            curProfileNum = 1;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // Leaves out latitude, longitude, gp_units, targetDirection and both tokens. Two keys
            // differ from their field names: haptic_feedback and profile_list_view.
            jsonObject.put("version", version);
            jsonObject.put("curProfileNum", curProfileNum);
            jsonObject.put("temperature", temperature);
            jsonObject.put("pressure", pressure);
            jsonObject.put("humidity", humidity);
            jsonObject.put("azimuth", azimuth);
            jsonObject.put("inclination", inclination);
            jsonObject.put("altitude", altitude);
            jsonObject.put("wd", wd);
            jsonObject.put("ws", ws);
            jsonObject.put("targetSpeed", targetSpeed);
            jsonObject.put("range_units", range_units);
            jsonObject.put("mv_units", mv_units);
            jsonObject.put("bd_units", bd_units);
            jsonObject.put("bw_units", bw_units);
            jsonObject.put("temp_units", temp_units);
            jsonObject.put("alt_units", alt_units);
            jsonObject.put("wind_speed_units", wind_speed_units);
            jsonObject.put("solution_view", solution_view);
            jsonObject.put("rc_range_min", rc_range_min);
            jsonObject.put("rc_range_max", rc_range_max);
            jsonObject.put("rc_range_step", rc_range_step);
            jsonObject.put("tc_range_1", tc_range_1);
            jsonObject.put("tc_range_2", tc_range_2);
            jsonObject.put("tc_range_3", tc_range_3);
            jsonObject.put("tc_range_4", tc_range_4);
            jsonObject.put("tc_range_5", tc_range_5);
            jsonObject.put("bypass_startup", bypass_startup);
            jsonObject.put("weather_source", weather_source);
            jsonObject.put("weather_report", weather_report);
            jsonObject.put("weather_city", weather_city);
            jsonObject.put("weather_gps", weather_gps);
            jsonObject.put("altitude_source", altitude_source);
            jsonObject.put("pressure_units", pressure_units);
            jsonObject.put("weather_icon", weather_icon);
            jsonObject.put("solver_level", solver_level);
            jsonObject.put("skip_login", skip_login);
            jsonObject.put("last_login", last_login);
            jsonObject.put("date_expired", date_expired);
            jsonObject.put("deviceID", deviceID);
            jsonObject.put("show_sfp_warning", show_sfp_warning);
            jsonObject.put("subscription_level", subscription_level);
            jsonObject.put("haptic_feedback", allowHapticFeedback);
            jsonObject.put("adj_on", adj_on);
            jsonObject.put("sd_on", sd_on);
            jsonObject.put("hcor_on", hcor_on);
            jsonObject.put("screenLock", screenLock);
            jsonObject.put("ws2", ws2);
            jsonObject.put("hold_type", hold_type);
            jsonObject.put("hold_type_table", hold_type_table);
            jsonObject.put("theme_mode", theme_mode);
            jsonObject.put("densityAltitude", densityAltitude);
            jsonObject.put("target_type", target_type);
            jsonObject.put("wez_graph_type", wez_graph_type);
            jsonObject.put("wez_radius", wez_radius);
            jsonObject.put("wez_width", wez_width);
            jsonObject.put("wez_height", wez_height);
            jsonObject.put("calibration_type", calibration_type);
            jsonObject.put("stream_wind", stream_wind);
            jsonObject.put("firebase_level", firebase_level);
            jsonObject.put("range", range);
            jsonObject.put("wind_type", wind_type);
            jsonObject.put("active_speech", active_speech);
            jsonObject.put("notifications", notifications);
            jsonObject.put("stayconnected", stayconnected);
            jsonObject.put("profile_list_view", profile_display_full_card);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }
    /**
     * Returns whole days from oldDate to newDate, both parsed with the given format, truncated
     * toward zero. For example, 30 days and 23 hours gives 30. The result is negative when oldDate
     * is later. A parse failure returns 0, so an unreadable login date never triggers expiry.
     */
    private static long getDateDiff(SimpleDateFormat dateFormat, String oldDate, String newDate) {
        try {
            return TimeUnit.DAYS.convert(Objects.requireNonNull(dateFormat.parse(newDate)).getTime() - Objects.requireNonNull(dateFormat.parse(oldDate)).getTime(), TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
