/*
 * Decodes the text frames a rangefinder sends over Bluetooth LE and copies their values into the
 * inherited DeviceData fields and into Preferences. handleRX filters the incoming bytes and builds
 * a frame from ':' up to a carriage return, then passes it to parseRx. parseRx dispatches on the
 * first token, and several commands are checked with VerifyChecksum before any field is touched.
 * Parsed readings are announced with broadcast intents through the Context given to the
 * constructor, and solver-level changes are saved through Preferences. The static fields hold
 * device settings and remote profile state that every instance shares.
 */
package com.telradex.common.bluetooth.devices.sord;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ABSordRX extends DeviceData {
    public static String DEV_MODEL = "";
    public static String DEV_FW = "";
    public static String DEV_HW = "";
    public static String DEV_BL = "";

    static String TAG = "ABSordRX";

    /**
     * Holds the frame being built across calls. A ':' restarts it, but it is not cleared after a
     * carriage return, so accepted bytes that arrive after one frame and before the next ':' are
     * appended to the old frame.
     */
    protected String rxString = "";

    Context context = null;

    public ABSordRX(Context context) {
        this.context = context;
    }

    /**
     * Returns true on every call. ISO-8859-1 maps each byte to exactly one char, so the raw copy
     * keeps the same length as datarx.
     */
    @Override
    public boolean handleRX(byte[] datarx) {
        // have new RX data

        BluetoothLeService.rxStringRawCommunicationQueue = new String(datarx, StandardCharsets.ISO_8859_1);


        for (byte rx : datarx) {
            // Any other byte is dropped without ending the frame. This includes other punctuation
            // and any byte with the high bit set, which is negative as a Java byte and so never
            // counts as alphabetic.
            if (Character.isAlphabetic(rx) || Character.isDigit(rx) || rx == 0x0D || rx == 0x3A || rx == '+' || rx == '-' || rx == ' ' || rx == ',' || rx == '.') {
                // A ':' always starts a new frame and discards any partial one, so a frame that
                // lost its carriage return is lost when the next frame begins.
                if (rx == ':') {
                    rxString = ":";
                    continue;
                } else if (rx == 0x0D)
                    // END OF FRAME
                    parseRx(rxString);
                else {
                    // APPEND CHARACTER TO RXSTRING
                    rxString += String.format("%c", rx);
                    continue;
                }
                continue;
            }
            // else do nothing
        }
        return true;
    }

    public boolean streaming = true;

    public boolean isDownloading = false;
    public static boolean data_dump_received = false;

    public int heartbeatPulses = 0;

    public ABSordType model = ABSordType.UNKNOWN;

    /**
     * cmdRx never contains the carriage return. Tokens split on both commas and spaces, so ':AB,1,
     * 2' and ':AB 1 2' give the same fields. The first token, with its leading colon, selects the
     * command, and each branch consumes the remaining tokens in order.
     */
    public void parseRx(String cmdRx) {
        Log.d(TAG, "RX: " + cmdRx);
        StringTokenizer tokens = new StringTokenizer(cmdRx, ", ");
        if (!tokens.hasMoreTokens())
            return;
        String cc = tokens.nextToken();

        // RANGING DEVICE COMMANDS HERE
        if (cc.equals(":AB")) { // Environmental data array
            if (!VerifyChecksum(cmdRx))
                return;
            // The values must arrive in exactly this order, and the final token, the checksum, is
            // read and ignored. A non-numeric field stops parsing, but the fields already assigned
            // keep their new values.
            try {
                curHoldSetting = Integer.parseInt(tokens.nextToken());
                el = Double.parseDouble(tokens.nextToken());
                wd1 = Double.parseDouble(tokens.nextToken());
                wd2 = Double.parseDouble(tokens.nextToken());
                rng = Double.parseDouble(tokens.nextToken());
                ws1 = Double.parseDouble(tokens.nextToken());
                ws2 = Double.parseDouble(tokens.nextToken());
                wd = Double.parseDouble(tokens.nextToken());
                energy = Double.parseDouble(tokens.nextToken());
                velocity = Double.parseDouble(tokens.nextToken());
                tokens.nextToken();
            } catch (NumberFormatException e) {
            }
        }

        // :AK  ----- ACKNOWLEDGE
        if (cc.equals(":AK"))
            ack_received = device_ack_received = true;

        // :RA   ----- disconnect from the device
        if (cc.equals(":RA")) {
            BluetoothLeService.mBluetoothLeService.disconnect();
        }

        // :NA ----- NOT ACKNOWLEDGED
        if (cc.equals(":NA")) {
            device_ack_received = false;
        }

        // :AI ----- INCLINATION CHANGE FROM RANGE FINDER
        if (cc.equals(":AI")) {
            try {
                inc = Double.parseDouble(tokens.nextToken());
            } catch (NumberFormatException | NoSuchElementException e) {
                return;
            }
            Preferences.inclination = inc;
            Preferences.instance.saveSettings();

            Intent in = new Intent("ACTION_BALLISTICS_DUMP");
            context.sendBroadcast(in);

        }

        // :AR carries only a range and, unlike :AB, :BS, :SL and :GK, is not checked with
        // VerifyChecksum.
        if (cc.equals(":AR")) {
            try {
                rng = Double.parseDouble(tokens.nextToken());
            } catch (NumberFormatException | NoSuchElementException e) {
                return;
            }

            Intent in = new Intent("ACTION_BALLISTICS_DUMP");
            context.sendBroadcast(in);
        } else if (cc.equals(":BS")) {
            if (!VerifyChecksum(cmdRx))
                return;
            device_type = Integer.parseInt(tokens.nextToken());
            range_mode = Integer.parseInt(tokens.nextToken());
            device_mode = Integer.parseInt(tokens.nextToken());
            range_units = Integer.parseInt(tokens.nextToken());
            scope_units = Integer.parseInt(tokens.nextToken());
            reticle_mode = Integer.parseInt(tokens.nextToken());
            brightness = Integer.parseInt(tokens.nextToken());

            // The last remaining token is the checksum. More than two remaining tokens therefore
            // means the optional lrf_mode and gun_option_replacement are present: with 3 left, two
            // ints are read and the checksum stays.
            if (tokens.countTokens() > 2) {
                lrf_mode = Integer.parseInt(tokens.nextToken());
                gun_option_replacement = Integer.parseInt(tokens.nextToken());
            }

            Preferences.range_units = range_units;
            ack_received = true;
            // Once set, this static flag stops later :A+ frames from requesting another data dump.
            data_dump_received = true;
        } else if (cc.equals(":SL")) {
            if (!VerifyChecksum(cmdRx))
                return;

            double range = Double.parseDouble(tokens.nextToken());
            if (range != lrf_range)
                rng = lrf_range;
            lrf_range = range;

            ou = Integer.parseInt(tokens.nextToken());
            curHoldSetting = scope_units;

            lrf_elevation = Double.parseDouble(tokens.nextToken());
            lrf_windage = Double.parseDouble(tokens.nextToken());
            lrf_tof = Double.parseDouble(tokens.nextToken());
            lrf_reme = Double.parseDouble(tokens.nextToken());
            lrf_velocity = Double.parseDouble(tokens.nextToken());

            rng = lrf_range;
            // ou selects the unit of the solver values. A value of 1 passes them through
            // unchanged, and any other value converts them with Convert.moas2mils before they
            // reach el and wd1.
            if (ou == 1) {
                el = lrf_elevation;
                wd1 = lrf_windage;
            } else {
                el = Convert.moas2mils(lrf_elevation);
                wd1 = Convert.moas2mils(lrf_windage);
            }

            Intent in = new Intent("ACTION_BALLISTICS_DUMP");
            context.sendBroadcast(in);
        } else if (cc.equals(":GK")) {
            if (!VerifyChecksum(cmdRx))
                return;
            device_key = Integer.parseInt(tokens.nextToken());
            device_solver_level = Integer.parseInt(tokens.nextToken());

            // Records the current day in day/month/year form using the default locale.
            Preferences.last_login = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

            // A stored level of 0 counts as no earlier level, so a first report never flags a
            // change. For example, stored 2 and reported 3 sets solver_changed and broadcasts,
            // while stored 0 and reported 3 only saves.
            if (Preferences.solver_level != 0 && Preferences.solver_level != device_solver_level) {
                Preferences.solver_changed = true;

                if (context != null) {
                    Intent in = new Intent();
                    in.setAction("DEVICE_LICENSE_LEVEL_CHANGE");
                    context.sendBroadcast(in);
                }
            }

            Preferences.solver_level = device_solver_level;
            Preferences.instance.saveSettings();

            // Provisioning runs unless deviceID contains both '---' and the stored
            // Preferences.deviceID. When the two hold the same ID, as :GI leaves them, only the
            // '---' test decides.
            if (!deviceID.contains("---") || !deviceID.contains(Preferences.deviceID)) {
                ProvisioningTask pvt = new ProvisioningTask();
                String deviceToken = "";
                pvt.execute(deviceToken);
            }
        } else if (cc.equals(":SK")) {
            // Updates the level the same way as :GK, but with no checksum check and no broadcast.
            device_solver_level = Integer.parseInt(tokens.nextToken());
            if (Preferences.solver_level != 0 && Preferences.solver_level != device_solver_level)
                Preferences.solver_changed = true;
            Preferences.solver_level = device_solver_level;
            Preferences.instance.saveSettings();
        } else if (cc.equals(":GI")) {
            deviceID = tokens.nextToken();
            Preferences.deviceID = deviceID;
            Preferences.instance.saveSettings();
        } else if (cc.equals(":VR")) {
            device_sw_version = Integer.parseInt(tokens.nextToken());
            device_fw_version = String.valueOf(device_sw_version);
            device_ab_version = Integer.parseInt(tokens.nextToken());
        } else if (cc.equals(":A+")) {
            // Keeps asking the service for a data dump until a :BS frame has set
            // data_dump_received.
            if (!data_dump_received)
                BluetoothLeService.mBluetoothLeService.sendDataDump();
        } else if (cc.equals(":RC")) {
            // no action
        }
    }

    /**
     * Treats the last three characters as a separator plus two hex digits and XORs every earlier
     * character. Worked example ':AK,96': 0x3A^0x41^0x4B = 0x30, then ^0x0D = 0x3D, then ^0xAB =
     * 0x96, which matches. The digits are formatted in uppercase, so a lowercase checksum fails.
     */
    public boolean VerifyChecksum(String response) {
        int CS = 0;
        for (int i = 0; i < response.length() - 3; i++) {
            CS = CS ^ response.charAt(i);
        }
        // fold in the end-of-line character and a fixed seed
        CS = CS ^ '\r';
        CS = CS ^ 0xAB;

        String checksum = String.format(Locale.US, "%02X", CS);
        if (!checksum.equals(response.substring(response.length() - 2))) {
            com.telradex.common.Log.v(TAG, "Checksum error - Expected Checksum " + checksum);
            return false;
        }
        return true;
    }

    /**
     * Replaces the solver level with the model's fixed license level, overriding any level
     * reported by :GK or :SK, and always broadcasts DEVICE_LICENSE_LEVEL_CHANGE.
     */
    public void setModel(ABSordType model) {
        this.model = model;
        device_solver_level = model.getLicenseLevel();
        Intent in = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(in);
    }

    public static List<GunProfile> remoteProfiles = new ArrayList<GunProfile>();
    public static GunProfile downloadProfile = new GunProfile();
    public static int remoteProfileSlot = 0;
    public static int remoteProfileCount = 0;

    // search grid modes
    static final int GRID_OFF = 0;
    static final int GRID_FULL = 1;
    static final int GRID_HALF = 2;
    /**
     * Several constants share values: AMR, CIR and LAST are all 1, and ABU, FIRST and FULL are all
     * 3. Each value only has meaning within the setting it is used for.
     */
    public static final int AMR = 1;
    public static final int BEST = 2;
    public static final int CIR = 1;
    public static final int ABU = 3;
    static final int FIRST = 3;
    static final int LAST = 1;
    static final int CIRP = 2;
    static final int ABE = 4;
    static final int XR = 4;
    static final int ARCH = 5;
    static final int FULL = 3;

    public static final int AUTO = 10;

    // LRF Sleep times
    public static final int SLEEP30 = 1;
    static final int SLEEP60 = 2;
    static final int SLEEP120 = 3;

    static final int SLEEP180 = 4;

    static final int LOS = 2;

    static final int FOG = 5;

    // Key mappings
    static final int LO1 = 1, LO2 = 2, LO3 = 3, MED1 = 4, MED2 = 5, MED3 = 6, HI1 = 7, HI2 = 8, HI3 = 9;

    static final int SIGNAL_OFF = 0;
    static final int SIGNAL_ON = 1;

    public static int rangefinder_arrow_speed = 200;
    public static int rangefinder_milling_grid = GRID_FULL;
    /**
     * Declared volatile so a write from one thread is seen by others. It has no initializer, so it
     * starts at 0, the same value as POWER_MODE_LONG_RANGE.
     */
    public static volatile int rangefinder_power_mode;

    static final int POWER_MODE_LONG_RANGE = 0;
    static final int POWER_MODE_SAVE = 1;

    public static int rangefinder_reticle_grid = 0;
    public static int rangefinder_brightness = 10;

    public static int rangefinder_signal_meter = SIGNAL_ON;
    public static int rangefinder_range_units = 2;

    public static int rangefinder_sleep_time = SLEEP180;
    public static int rangefinder_mode = FULL;

    public static int rangefinder_target_mode = 2;
    public static int rangefinder_reticle_mode = 2;
}
