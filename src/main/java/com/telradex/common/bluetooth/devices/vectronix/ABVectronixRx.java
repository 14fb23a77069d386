/*
 * Turns the text stream from a connected device into app state, and builds the text frames sent
 * back to it. handleRX assembles bytes into frames that start with ':' and end with CR, and hands
 * each one to parseSigRx. parseSigRx checks the XOR checksum and dispatches on the first token:
 * settings (:BS), a ballistic solution (:SL), sensor readings (:GS) or a stored target (:TS).
 * Parsed values go into static fields and inherited DeviceData fields, and each frame type ends
 * with a broadcast through the Context so other components can read that shared state. The send
 * methods format the same layouts and queue them on BluetoothLeService, which adds the checksum
 * and sends each one with an acknowledgement wait.
 */
package com.telradex.common.bluetooth.devices.vectronix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ABVectronixRx extends DeviceData {
    public ABVectronixType model;
    static String TAG = "ABVectronixRx";
    /**
     * Frame buffer: every ':' byte resets it to ":" and every CR hands it to parseSigRx. It is not
     * cleared after parsing, so bytes that arrive between a CR and the next ':' are appended to
     * the old frame.
     */
    protected String rxString = "";
    /**
     * vcor, hcor, sd and adj come only from :SL frames and are copied into lastSolution as
     * coriolis drop, coriolis drift, aerodynamic jump and spin drift.
     */
    public static double vcor;
    public static double hcor;
    public static double sd;
    public static double adj;

    /**
     * Shared by all instances and overwritten field by field on each verified :SL frame rather
     * than replaced, so any holder of this reference sees the newest values.
     */
    public static Solution lastSolution = new Solution();
    public static String pro = "";

    /**
     * While true, incoming :GS frames are dropped whole, so they can't overwrite local
     * temperature, pressure, humidity or wind; both sendSettings overloads set it back to false.
     */
    public static boolean pending_bs = false;

    // settings
    public static int language = 0;
    public static int brightness = 0;
    /**
     * Auto-off value from the device; :BS values below 10 are stored as 60.
     */
    public static int autoOff = 30;
    public static int deviceMode = 0;
    public static double declination = 0;
    public static double targetSpeed = 0;
    public static double targetDirection = 0;
    /**
     * The unit fields hold the app's numbering, not the device's: :BS parsing shifts them (device
     * distance unit 0 becomes 1) and sendSettings shifts them back.
     */
    public static int distanceUnits = 0;
    public static int angleUnits = 0;
    public static int inclinationUnits = 0;
    public static int gunParamUnits = 0;
    public static int temperatureUnits = 0;
    public static int pressureUnits = 0;
    public static int energyUnits = 0;
    public static int windSpeedUnits = 0;
    public static int velocityUnits = 0;
    public static int laserMode = 0;
    public static int batteryType = 0;
    /**
     * Updated only from the optional tail of a :GS frame.
     */
    public static double batteryLevel = 10;
    public static int targetNameMode = 0;

    /**
     * Taken from :BS and written back unchanged in outgoing :BS frames.
     */
    public static String targetsUUID = "";
    public static int curProfile = 1;
    public static int standby = 10;

    // these need to be latched for the trasmitter to send the same info
    public static boolean overrideTemp = false;
    public static boolean overridePressure = false;
    public static boolean overrideHumidity = false;

    /**
     * Filled from :TS replies during getTargets, which starts it as a new list; only slots with a
     * distance above zero are added.
     */
    public static List<GPSTarget> remote_targets = new ArrayList<GPSTarget>();
    public static GPSTarget last_target = new GPSTarget();

    /**
     * Receives every broadcast this class sends.
     */
    Context context;

    /**
     * Cleared when the :TS reply for slot 25 arrives.
     */
    public boolean isDownloading = false;

    public ABVectronixRx (Context c)
    {
        context = c;
    }

    @Override
    public boolean handleRX(byte[] data) {
        // ISO-8859-1 maps each byte to exactly one char, so the raw copy loses nothing; it is
        // replaced on every call, not appended to.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);

        for (byte b : data) {
            // Only letters, digits, CR, ':', '+', '-', space, ',' and '.' pass this test; any
            // other byte, such as a line feed, is dropped and the frame continues.
            if ((Character.isAlphabetic(b) || Character.isDigit(b))  || (b == 13) || (b == ':') || b == '+' || b == '-' || b == ' ' || b == ',' || b == '.') {
                if (b == ':') {
                    // A ':' starts a new frame, so anything gathered before it is discarded.
                    rxString = ":";
                } else if (b == 13) {
                    // The CR itself is not added, so VerifyChecksum sees text that ends in the two
                    // checksum digits.
                    parseSigRx(rxString);
                } else {
                    rxString += String.format(Locale.US, "%c", b);
                }
            }
        }
        return true;
    }

    public void parseSigRx(String last_setting_string) {

        Log.d("VecRx", "Vectronix RX: " + last_setting_string);
        // Commas and spaces both act as delimiters and runs of them collapse, so an empty field
        // shifts every later field by one. Too few tokens or a non-numeric value throws out of
        // this method, except in the guarded :GS tail.
        StringTokenizer st = new StringTokenizer(last_setting_string, ", ");
        String command = st.nextToken();
        if (command.equals(":BS")) {
            if (VerifyChecksum(last_setting_string)) {
                language = Integer.parseInt(st.nextToken());
                brightness = Integer.parseInt(st.nextToken());
                autoOff = Integer.parseInt(st.nextToken());
                if (autoOff < 10) autoOff = 60;
                deviceMode = Integer.parseInt(st.nextToken());

                // wd, ws1, ws2, temp, pressure, humidity and latitude are not declared here; they
                // are inherited DeviceData fields.
                wd = Double.parseDouble(st.nextToken());
                ws1 = Double.parseDouble(st.nextToken());
                ws2 = Double.parseDouble(st.nextToken());

                temp = Double.parseDouble(st.nextToken());
                // "0" means off; any other token counts as on.
                overrideTemp = !st.nextToken().equals("0");
                pressure = Double.parseDouble(st.nextToken());
                overridePressure = !st.nextToken().equals("0");
                humidity = Double.parseDouble(st.nextToken());
                overrideHumidity = !st.nextToken().equals("0");

                latitude = Double.parseDouble(st.nextToken());
                declination = Double.parseDouble(st.nextToken());
                targetSpeed = Double.parseDouble(st.nextToken());
                targetDirection = Double.parseDouble(st.nextToken());
                distanceUnits = Integer.parseInt(st.nextToken());
                angleUnits = Integer.parseInt(st.nextToken());
                inclinationUnits = Integer.parseInt(st.nextToken());
                gunParamUnits = Integer.parseInt(st.nextToken());
                temperatureUnits = Integer.parseInt(st.nextToken());
                pressureUnits = Integer.parseInt(st.nextToken());
                energyUnits = Integer.parseInt(st.nextToken());
                windSpeedUnits = Integer.parseInt(st.nextToken());
                velocityUnits = Integer.parseInt(st.nextToken());
                laserMode = Integer.parseInt(st.nextToken());
                batteryType = Integer.parseInt(st.nextToken());
                targetNameMode = Integer.parseInt(st.nextToken());
                targetsUUID = st.nextToken();
                curProfile = Integer.parseInt(st.nextToken());
                standby = Integer.parseInt(st.nextToken());

                // The whole verified frame is kept for ProfileManager.
                ProfileManager.last_setting_string = last_setting_string;

                // Converts the device's zero-based units to app numbering. Temperature and
                // pressure 0 become 1, and any other value becomes 2. Energy 0 becomes 1, and any
                // other value becomes 0. sendSettings reverses this, so an energy of 1 from the
                // device becomes 0 here and goes back out as 1.
                distanceUnits++;
                temperatureUnits = (temperatureUnits == 0 ? 1 : 2);
                pressureUnits = (pressureUnits == 0 ? 1 : 2);
                energyUnits = (energyUnits == 0 ? 1 : 0);
                windSpeedUnits++;
                velocityUnits++;

                BluetoothLeService.rx_lrf_data_dump = true;

                final Intent intent = new Intent("SETTINGS_RECEIVED");
                context.sendBroadcast(intent);
            }
        }

        else if (command.equals(":SL")) {
            // Ballistic solution frame; the tokens skipped below are read only so that later
            // fields stay at their fixed positions.
            if (VerifyChecksum(last_setting_string)) {
                rng = lrf_range = Double.parseDouble(st.nextToken());
                ou = Integer.parseInt(st.nextToken());
                // Takes the current scope_units, not a value from the frame.
                curHoldSetting = scope_units;
                el = lrf_elevation = Double.parseDouble(st.nextToken());
                wd1 = lrf_windage = Double.parseDouble(st.nextToken());
                lrf_tof = Double.parseDouble(st.nextToken());
                lrf_reme = Double.parseDouble(st.nextToken());
                lrf_velocity = Double.parseDouble(st.nextToken());
                st.nextToken();
                inc = Double.parseDouble(st.nextToken());
                az = Double.parseDouble(st.nextToken());
                st.nextToken();
                st.nextToken();
                st.nextToken();
                st.nextToken();
                wd2 = Double.parseDouble(st.nextToken());
                sd = Double.parseDouble(st.nextToken());
                adj = Double.parseDouble(st.nextToken());
                vcor = Double.parseDouble(st.nextToken());
                hcor = Double.parseDouble(st.nextToken());
                pro = st.nextToken();

                // Energy, temperature, pressure, humidity, latitude and altitude are not in :SL,
                // so lastSolution gets whatever the inherited fields already hold.
                lastSolution.range = lrf_range;
                lastSolution.elevation = lrf_elevation;
                lastSolution.windage = lrf_windage;
                lastSolution.windage1 = lastSolution.windage;
                lastSolution.windage2 = wd2;
                lastSolution.tof = lrf_tof;
                lastSolution.velocity = lrf_velocity;
                lastSolution.energy = energy;
                lastSolution.coriolisDrop = vcor;
                lastSolution.coriolisDrift = hcor;
                lastSolution.aerodynamicJump = adj;
                lastSolution.spinDrift = sd;
                lastSolution.pro = pro;

                lastSolution.temperature = temp;
                lastSolution.pressure = pressure;
                lastSolution.humidity = humidity;
                lastSolution.azimuth = az;
                lastSolution.inclination = inc;
                lastSolution.latitude = latitude;
                lastSolution.altitude = alt;
                lastSolution.windspeed1 = ws1;
                lastSolution.windspeed2 = ws2;
                lastSolution.winddirection = wd;

                final Intent intent = new Intent("ACTION_BALLISTICS_DUMP");
                context.sendBroadcast(intent);
            }
        }

        else if (command.equals(":GS")) {
            // Also ignored while pending_bs is set, so unsent local environment edits survive.
            if (VerifyChecksum(last_setting_string) && !pending_bs) {

                temp = Double.parseDouble(st.nextToken());
                pressure = Double.parseDouble(st.nextToken());
                humidity = Double.parseDouble(st.nextToken());
                st.nextToken();
                st.nextToken();
                ws1 = Double.parseDouble(st.nextToken());
                wd = Double.parseDouble(st.nextToken());
                // The last four fields are optional: if the frame ends early or a value doesn't
                // parse, the error is logged, the values already parsed stay applied and the
                // broadcast still goes out. If batteryLevel parses but ws2 is missing,
                // batteryLevel is still updated.
                try {
                    st.nextToken();
                    st.nextToken();
                    batteryLevel = Double.parseDouble(st.nextToken());
                    ws2 = Double.parseDouble(st.nextToken());
                } catch (Exception ex) {
                    Log.e(":GS",String.valueOf(ex.getLocalizedMessage()));
                }

                final Intent intent = new Intent();
                intent.setAction("com.ab.broadcast.SENSOR_UPDATED");
                context.sendBroadcast(intent);
            }
        }

        else if (command.equals(":TS")) {
            // Reply to one :DT request. Up to humidity its layout matches what sendTarget writes:
            // the two skipped tokens sit where sendTarget puts "MIL" and targetNameMode, and the
            // trailing solution fields are not read.
            if (VerifyChecksum(last_setting_string))
            {
                last_target = new GPSTarget();

                int id = Integer.parseInt(st.nextToken());

                GPSTarget target = new GPSTarget();
                target.id = id;

                st.nextToken();
                st.nextToken();
                target.sourceDistance = Double.parseDouble(st.nextToken());

                target.sourceAzimuth = target.environment.azimuth = Double.parseDouble(st.nextToken());
                target.sourceInclination = target.environment.inclination = Double.parseDouble(st.nextToken());
                target.environment.latitude = Double.parseDouble(st.nextToken());
                target.sourceSpeed = Double.parseDouble(st.nextToken());
                target.environment.winddirection = Double.parseDouble(st.nextToken());
                target.environment.windspeed =  Double.parseDouble(st.nextToken());
                target.environment.windspeed2 =  Double.parseDouble(st.nextToken());
                target.environment.temperature =  Double.parseDouble(st.nextToken());
                target.environment.pressure =  Double.parseDouble(st.nextToken());
                target.environment.humidity =  Double.parseDouble(st.nextToken());

                // Only range is set in the solution; its other values keep the Solution defaults.
                target.solution = new Solution();
                target.solution.range = target.sourceDistance;

                last_target = target;
                last_target.isManual = true;
                last_target.isManualTarget = true;

                // A zero distance marks an empty slot: it stays out of remote_targets even though
                // last_target still holds it.
                if (target.sourceDistance > 0) {
                    remote_targets.add(last_target);
                }

                // Any verified :TS frame also counts as an acknowledgement and resets the
                // inherited ack state.
                no_ack_counter = 0;
                ack_received = true;
                device_ack_received = true;

                // the last of the 26 requested target slots has arrived
                if (id == 25) {
                    // If the slot 25 reply fails its checksum or doesn't arrive, no completion
                    // broadcast is sent and isDownloading keeps its value.
                    isDownloading = false;
                    final Intent intent = new Intent("TARGET_SYNC_COMPLETE");
                    context.sendBroadcast(intent);
                }

            }
        }

        else if (command.equals(":SW")) {
        }
    }

    /**
     * Takes the XOR of every char except the last three, then XORs in 13 and 0xAB and writes the
     * result as two uppercase hex digits. Example: for ":X,C4" the chars covered are ":X", so
     * 0x3A^0x58=0x62, ^0x0D=0x6F, ^0xAB=0xC4, which gives "C4" and matches the frame's end.
     */
    public boolean VerifyChecksum(String thisString) {
        int checkSum = 0x00;

        for (int i = 0; i < thisString.length() - 3; i ++)
            checkSum ^= (int) thisString.charAt(i);
        checkSum ^= 13;
        checkSum ^= 0xab;

        // rxString never holds a CR, so a match against "HH\r" happens only when both hex digits
        // are equal; lowercase digits never match.
        if (String.format("%02X\r", checkSum).contains(String.format("%c%c", thisString.charAt(thisString.length() - 2), thisString.charAt(thisString.length() - 1)))) {
            return true;
        } else {
            Log.v("RxData", "Checksum error");
            return false;
        }
    }

    /**
     * device_solver_level follows the model's license level, which is 4 for VectorX, and the
     * broadcast tells listeners it changed.
     */
    public void setModel(ABVectronixType m) {
        model = m;
        device_solver_level = m.getLicenseLevel();

        Intent intent = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(intent);
    }

    public void sendSettings() {
        range_units = Preferences.range_units;
        // The field order mirrors :BS parsing, so the device reads the same layout back. The
        // English locale keeps '.' as the decimal separator, which matters because ',' is the
        // field delimiter; for example, 12.5 becomes "12.500".
        String bs_data = String.format(new Locale("en"),"%s,%d,%d,%d,%d,%.3f,%.3f,%.3f,%.3f,%d,%.3f,%d,%.3f,%d,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%s,%d,%d",
                ":BS",
                language,
                brightness,
                autoOff,
                deviceMode,
                wd,ws1,ws2,
                temp,(overrideTemp ? 1 : 0),
                pressure,(overridePressure ? 1 : 0),
                humidity,(overrideHumidity ? 1 : 0),
                latitude,
                declination,targetSpeed,targetDirection,
                distanceUnits - 1, //0-index
                angleUnits,
                inclinationUnits,
                gunParamUnits,
                (temperatureUnits == 1 ? 0 : 1), //0-index
                (pressureUnits == 1 ? 0 : 1), //0-index
                (energyUnits == 1 ? 0 : 1), //0-index
                windSpeedUnits - 1, //0-index
                velocityUnits - 1, //0-index
                laserMode,
                batteryType,
                targetNameMode,
                targetsUUID,
                curProfile,
                standby
        );

        // Cleared before queuing, so :GS frames are accepted again from here on.
        pending_bs = false;
        BluetoothLeService.sendMessage(new BTEvent(bs_data) {
            public void run() {
                // Runs later from the BluetoothLeService queue; message is the frame text held by
                // the BTEvent, and the checksum is added only at send time.
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(message).getBytes());
            }
        });
    }

    /**
     * Builds the same frame as sendSettings(), but wind always comes from e. Temperature, pressure
     * and humidity come from e only when their override flag is set; otherwise the device's last
     * reported values are sent back.
     */
    public void sendSettings(Environment e) {
        range_units = Preferences.range_units;
        String bs_data = String.format(new Locale("en"),"%s,%d,%d,%d,%d,%.3f,%.3f,%.3f,%.3f,%d,%.3f,%d,%.3f,%d,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%s,%d,%d",
                ":BS",
                language,
                brightness,
                autoOff,
                deviceMode,
                e.winddirection,e.windspeed,e.windspeed2,
                overrideTemp ? e.temperature : temp,(overrideTemp ? 1 : 0),
                overridePressure ? e.pressure : pressure,(overridePressure ? 1 : 0),
                overrideHumidity ? e.humidity : humidity,(overrideHumidity ? 1 : 0),
                latitude,
                declination,targetSpeed,targetDirection,
                distanceUnits - 1, //0-index
                angleUnits,
                inclinationUnits,
                gunParamUnits,
                (temperatureUnits == 1 ? 0 : 1), //0-index
                (pressureUnits == 1 ? 0 : 1), //0-index
                (energyUnits == 1 ? 0 : 1), //0-index
                windSpeedUnits - 1, //0-index
                velocityUnits - 1, //0-index
                laserMode,
                batteryType,
                targetNameMode,
                targetsUUID,
                curProfile,
                standby
        );

        pending_bs = false;
        BluetoothLeService.sendMessage(new BTEvent(bs_data) {
            public void run() {
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(message).getBytes());
            }
        });
    }

    public void sendTarget(GPSTarget t, int vid) {
        // Fixed-width layout: vid as two digits (7 gives "07"), and signed fields always carry a
        // sign. For example, %+08.2f turns -1.5 into "-0001.50" and %07.2f turns 523.4 into
        // "0523.40". t.solution and t.profile are dereferenced, so both must be set.
        String target_data = String.format(Locale.US,"%s,%02d,%s,%01d,%07.2f,%06.2f,%06.2f,%06.2f,%06.2f,%06.2f,%05.2f,%05.2f,%07.2f,%05.2f,%06.2f,%+08.2f,%+08.2f,%+08.2f,%+08.1f,%+08.2f,%+06.3f,%+08.2f,%+07.2f,%+06.2f,%+06.2f,%+06.2f,%+06.2f,%s",
                ":TS",
                vid, // id
                "MIL",
                targetNameMode, // name mode
                t.sourceDistance, // range
                t.environment.azimuth,
                t.environment.inclination,
                t.environment.latitude,
                t.sourceSpeed,
                t.environment.winddirection,
                t.environment.windspeed,
                t.environment.windspeed2,
                t.environment.temperature,
                t.environment.pressure,
                t.environment.humidity,
                t.solution.elevation,
                t.solution.windage1,
                t.solution.windage2,
                t.solution.drop,
                t.solution.lead,
                t.solution.tof, // tof
                t.solution.energy, // energy
                t.solution.velocity, // speed
                t.solution.spinDrift,
                t.solution.coriolisDrift,
                t.solution.coriolisDrop,
                t.solution.aerodynamicJump,
                t.profile.pro
        );

        BluetoothLeService.sendMessage(new BTEvent(target_data) {
            public void run() {
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(message).getBytes());
            }
        });
    }

    public void getTargets() {
        // A fresh list drops the results of any earlier download, and the :TS replies fill the new
        // one.
        remote_targets = new ArrayList<GPSTarget>();
        // Queues requests for slots 0 through 25, each waiting for an acknowledgement; parseSigRx
        // treats the slot 25 reply as the end of the sync.
        for (int x=0; x < 26; x++) {
            String getTarget = String.format(Locale.US,":DT,%d", x);
            BluetoothLeService.sendMessage(new BTEvent(getTarget) {
                public void run() {
                    BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(message).getBytes());
                }
            });
        }
    }
}
