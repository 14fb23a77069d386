/*
 * Turns bytes received from the connected device into updates of shared device state. handleRX
 * records the raw buffer as ISO-8859-1 text, passes each byte to the native decoder held by
 * ABGarminDevice, and sends every completed frame to parseRx. parseRx splits a frame on commas and
 * takes the first token as the command. It then runs every command block whose text matches,
 * checking the checksum with verifyChecksum before parsing values into the measurement, license,
 * ID and acknowledgement fields it inherits from DeviceData. setModel switches the device model
 * and announces the new license level by broadcast, and the rangefinder settings and remote
 * profile data are static, so all instances share them.
 */
package com.telradex.common.bluetooth.devices.garmin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ABGarminRX  extends DeviceData {

    /**
     * Rangefinder settings are static and mutable, so every instance and any other class read and
     * write the same values; nothing in this class changes them after these defaults.
     */
    public static int rangefinder_milling_grid = 1;
    public static int rangefinder_reticle_grid = 0 ; ///NO GRID
    public static int rangefinder_target_mode = 2;
    public static int rangefinder_brightness = 10;
    public static int rangefinder_range_units = 2;
    public static int rangefinder_reticle_mode = 2;
    public static int rangefinder_sleep_time = 4;  //180 seconds
    public static int rangefinder_arrow_speed = 200;
    public static int rangefinder_mode = 3  ;
    public static int rangefinder_signal_meter = 1 ;//on
    /**
     * volatile makes a write from one thread visible to others without locking; the other settings
     * here do not have it.
     */
    public static volatile int rangefinder_power_mode = 0 ;
    /**
     * Device information strings start empty and are not assigned anywhere in this class.
     */
    public static String DEV_MODEL = "";
    public static String DEV_FW = "";
    public static String DEV_HW = "";
    public static String DEV_BL = "";

    /**
     * Remote profile state is static: one list, one download buffer and two counters shared by all
     * instances, none of which this class reads or writes.
     */
    public static List<GunProfile> remoteProfiles = new ArrayList<>();
    public static GunProfile downloadProfile = new GunProfile();
    public static int remoteProfileSlot = 0;
    public static int remoteProfileCount = 0;


    /**
     * Some groups reuse the same numbers (LO1, SLEEP30, AMR, LAST and CIR are all 1), so a stored
     * value only has meaning together with the setting it belongs to.
     */
    static final int GRID_OFF = 0, GRID_FULL = 1, GRID_HALF = 2;
    static final int LO1 = 1, LO2 = 2, LO3 = 3, MED1 = 4, MED2 = 5, MED3 = 6, HI1 = 7, HI2 = 8, HI3 = 9;
    public static final int AUTO = 10;
    public static final int SLEEP30 = 1;
    static final int SLEEP60 = 2, SLEEP120 = 3, SLEEP180 = 4;
    public static final int AMR = 1, ABU = 3;
    static final int LOS = 2, ABE = 4;
    public static final int BEST = 2;
    static final int LAST = 1, FIRST  = 3;
    static final int SIGNAL_OFF = 0, SIGNAL_ON = 1;
    static final int POWER_MODE_LONG_RANGE = 0, POWER_MODE_SAVE = 1;
    static final int FULL = 3;
    public static final int CIR = 1;
    static final int CIRP = 2;
    static final int XR  = 4;
    static final int FOG = 5;
    static final int ARCH = 5;

    static String TAG = "ABGarminRX";

    protected String rxString = "";
    public boolean streaming = true;
    public boolean isDownloading = false;
    public int heartbeatPulses = 0;
    /**
     * The model starts as UNKNOWN, and the constructor does not set device_solver_level; only
     * setModel copies the model's license level into it.
     */
    public ABGarminType model = ABGarminType.UNKNOWN;

    Context context;
    /**
     * The context is kept for setModel, which broadcasts through it, so it has to be non-null by
     * the time setModel is called.
     */
    public ABGarminRX(Context context ) {
        this.context = context;
    }
    @Override
    public boolean handleRX(byte[] data)
    {
        // Each call overwrites the shared static string, so it holds only the latest buffer.
        // ISO-8859-1 maps every byte value to one char, so the text keeps the same length as the
        // bytes.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);
        // Bytes go to the native decoder one at a time. Each complete frame (decode_byte returns 1)
        // is parsed, and the bytes after it in this buffer go on to the decoder.
        boolean handled = false;
        for (byte ch : data ) {
            if (ABGarminDevice.jni.decode_byte(ch) == 1) {
                parseRx( ABGarminDevice.jni.get_decoded_string());
                handled = true;
            }
        }
        // Returns false when no byte in this buffer made decode_byte return 1.
        return handled;
    }

    /**
     * The command checks are separate ifs, not else-if, and all share the tokenizer st, so each
     * block reads on from just after the command token. A block that returns (failed checksum,
     * SYNC, :AN, :AP) skips every later block, and :AS matches two blocks.
     */
    public void parseRx(String in) {
        Log.d(TAG, "RX: " + in);

        String cmd, data;
        StringTokenizer st = new StringTokenizer(in, ",");
        // An empty frame or one made only of commas has no tokens and is ignored.
        if (!st.hasMoreTokens())
            return;
        cmd = st.nextToken();

        //GN Garmin name (returns full name)
        if (cmd.equals(":GN")) {
            try {
                // Where a block checks the checksum, a failed check returns before any field
                // changes.
                if(verifyChecksum(in, false) == false)
                    return;

                // The name token is read but not kept. If it is missing, the exception is caught
                // before the acknowledgement flags are set, so a bare :GN acknowledges nothing.
                st.nextToken();
                device_ack_received = true;
                ack_received = true;

            } catch (NumberFormatException | NoSuchElementException e) {
            }
        }

        //GS GetSettings / GO GetOptions
        if (cmd.equals(":GS") || cmd.equals(":GO")) {
            if(verifyChecksum(in, false) == false)
                return;

            // Values are parsed in a fixed order. If a token is missing or not a number, the
            // caught exception ends the block with the earlier fields already updated and the
            // later ones keeping their old values.
            try {
                data = st.nextToken();
                temp = Double.parseDouble(data);
                data = st.nextToken();
                pressure = Double.parseDouble(data);
                data = st.nextToken();
                humidity = Double.parseDouble(data);
                data = st.nextToken();
                inc = Double.parseDouble(data);
                data = st.nextToken();
                az = Double.parseDouble(data);
                data = st.nextToken();
                ws1 = Double.parseDouble(data); //ws2 same value
                ws2 = Double.parseDouble(data); //ws2 same value
                data = st.nextToken();
                wd = Double.parseDouble(data);

            } catch (NumberFormatException | NoSuchElementException e) {
            }
        }


        //:AS
        if (cmd.equals(":AS")) {
            // There is no checksum check here. FAIL clears device_ack_received, as :NA does, and
            // any other first token sets it. A missing token is caught and leaves the flag
            // unchanged.
            try {
                data = st.nextToken();
                if (data.equals("FAIL"))
                    device_ack_received = false;
                else
                    device_ack_received = true;

                // Returning here also skips the second :AS block, so no save message is printed
                // for SYNC.
                if (data.equals("SYNC")) //time sync request, ignored
                    return;

            } catch (Exception e) {
            }
        }

        //A1 set profile settings
            if (cmd.equals(":A1")) {
                // :A1 and :A2 only check the checksum; a bad one returns early and skips the later
                // blocks, and a good one stores nothing.
                try {
                    if (verifyChecksum(in, false) == false)
                        return;

                } catch (NumberFormatException e) {
                }
            }
            if (cmd.equals(":A2")) {
                try {
                    if (verifyChecksum(in, false) == false)
                        return;

                } catch (NumberFormatException e) {
                }
            }

            //A3 params
            if (cmd.equals(":A3")) {
                try {
                    if (verifyChecksum(in, false) == false) return;

                    // Same partial-update rule as :GS: temp, pressure, humidity and latitude are
                    // set in order until a token fails.
                    data = st.nextToken();
                    temp = Double.parseDouble(data);
                    data = st.nextToken();
                    pressure = Double.parseDouble(data);
                    data = st.nextToken();
                    humidity = Double.parseDouble(data);
                    data = st.nextToken();
                    latitude = Double.parseDouble(data);

                } catch (NumberFormatException | NoSuchElementException e) {
                }
            }

            if (cmd.equals(":AB")) {
                try {

                    if(verifyChecksum(in, false) == false)
                        return;

                    data = st.nextToken();
                    // The hold setting must be an integer; a decimal here throws before any later
                    // value is stored.
                    curHoldSetting = Integer.parseInt(data);

                    data = st.nextToken();//ang
                    el = Double.parseDouble(data);

                    data = st.nextToken();
                    wd1 = Double.parseDouble(data);

                    data = st.nextToken();
                    wd2 = Double.parseDouble(data);

                    data = st.nextToken(); // range
                    rng = Double.parseDouble(data);

                    data = st.nextToken(); //wind speed
                    ws1 = Double.parseDouble(data);
                    ws2 = Double.parseDouble(data);

                    data = st.nextToken();//wind direction
                    // The direction is divided by 30 before it is stored: a received 90 becomes
                    // 3.0 and 270 becomes 9.0.
                    wd = Double.parseDouble(data) / 30.0;

                    data = st.nextToken();
                    energy = Double.parseDouble(data);//CINETIC ENERGY

                    data = st.nextToken();
                    velocity = Double.parseDouble(data);//muzzle velocity


                } catch (NumberFormatException | NoSuchElementException e) {
                }
            }

            if (cmd.equals(":AE")) {
            }

            if (cmd.equals(":AX")) {
            }


            //OK
            if (cmd.equals(":AK")) {
                device_ack_received = true;
                ack_received = true;
            }

            if (cmd.equals(":PA")) {
            }

            if (cmd.equals(":RA")) {
            }



            //:NA   - they  -DID NOT ACCEPT THE CONFIG
            if (cmd.equals(":NA")) {
                // Only device_ack_received is cleared; ack_received keeps whatever value it had.
                device_ack_received = false;
            }

            if (cmd.equals(":AQ")) {
            }

            if (cmd.equals(":AU")) {
                if (st.hasMoreTokens())
                    data = st.nextToken();
            }


            if (cmd.equals(":AG")) {
                try {
                    data = st.nextToken();
                } catch (Exception ex) {
                    System.out.println("---> BAD NUMBER");
                }

            }

            //GI get ID
            if (cmd.equals(":GI")) {
                // The ID is stored both in the inherited field and in Preferences. ack_received is
                // set even when no ID token follows, and the old ID is then kept.
                if (st.hasMoreTokens())
                    deviceID = Preferences.deviceID = st.nextToken();
                ack_received = true;
            }


            //LL
            //License level
            if (cmd.equals(":LL")) {
                // ack_received is set before the checksum check, so a frame with a bad checksum
                // still counts as acknowledged.
                ack_received = true;
                if (verifyChecksum(in, false) == false)
                    return;
                try {
                    // The first number is how many levels follow. Level 1 is always read, and
                    // levels 2 to 4 are reset to 0 and then read only when the count exceeds 1, 2
                    // and 3. A count of 2 followed by 5 and 7 gives levels 5, 7, 0 and 0.
                    int numlicense = Integer.parseInt(st.nextToken()) ;

                    licenseLevel1Int = Integer.parseInt(st.nextToken()) ;

                    licenseLevel2Int = 0;
                    licenseLevel3Int = 0;
                    licenseLevel4Int = 0;

                    if (numlicense > 1) licenseLevel2Int = Integer.parseInt(st.nextToken()) ;
                    if (numlicense > 2) licenseLevel3Int = Integer.parseInt(st.nextToken()) ;
                    if (numlicense > 3) licenseLevel4Int = Integer.parseInt(st.nextToken()) ;

                    Log.d("RxData", "Available Licenses:" );
                    if(licenseLevel1Int > 0) Log.d("RxData", "Level 1 " + licenseLevel1Int );
                    if(licenseLevel2Int > 0) Log.d("RxData", "Level 2 " + licenseLevel2Int );
                    if(licenseLevel3Int > 0) Log.d("RxData", "Level 3 " + licenseLevel3Int );
                    if(licenseLevel4Int > 0) Log.d("RxData", "Level 4 " + licenseLevel4Int );

                    //check if registration is needed and handle
                    if(deviceID.contains("---")== false)
                        new ProvisioningTask().execute("");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }

            // :SK    solver level
            if (cmd.equals(":SK")) {
                // Acknowledged before parsing, so a missing or non-numeric level still sets
                // ack_received and leaves device_solver_level unchanged.
                ack_received = true;

                try {
                    device_solver_level = Integer.parseInt(st.nextToken()) ;
                } catch (NumberFormatException | NoSuchElementException e) {
                }
            }

            if (cmd.equals(":AN")) {
                try {
                    // Uses its own tokenizer over the whole frame and discards the command and the
                    // first value. Both the normal and the exception path return, ending the
                    // parse.
                    StringTokenizer nameTokenizer = new StringTokenizer(in, ",");
                    nameTokenizer.nextToken();
                    nameTokenizer.nextToken();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            if (cmd.equals(":AP")) {
                try {
                    // StringTokenizer throws NoSuchElementException when tokens run out, so a
                    // frame with fewer than six values after the command ends in the catch, which
                    // logs and returns.
                    st.nextToken();
                    if (st.nextToken() == null)
                        return;
                    if (st.nextToken() == null)
                        return;
                    if (st.nextToken() == null)
                        return;
                    if (st.nextToken() == null)
                        return;
                    st.nextToken();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            if (cmd.equals(":AV")) {

            }

            if (cmd.equals(":AM")) {

            }

            if (cmd.equals(":AC")) {

            }


            // Reached for every :AS frame except SYNC, including FAIL and frames with no token,
            // after the first :AS block has updated device_ack_received.
            if (cmd.equals(":AS")) {
                System.out.println("---------> Profile Saved... ");

            }


        }

        /**
         * Without CRLF, the last two characters are the checksum and the one before them is left
         * out of both the sum and the comparison; with CRLF, three are compared and four are set
         * aside. The sum XORs every remaining character, then '\r', then 0xab, and is printed as
         * two uppercase hex digits plus '\r'; the tail must occur in that text. For "A,E7" only
         * "A" is summed: 0x41^0x0D = 0x4C, ^0xAB = 0xE7, so it passes, while "A,e7" fails on case.
         */
        static boolean verifyChecksum(String in, boolean includeCRLF ) {
            int chksumInt = 0;
            int offset    = in.length();

            int chksumoffset = includeCRLF?  4 : 3;

            // This guard keeps the substrings below from throwing on shorter input. A string of
            // exactly the offset length sums nothing, so its expected checksum is 0x0D^0xAB = A6.
            if (offset < chksumoffset) {
                Log.v(TAG, "Checksum error");
                return false;
            }

            char[] cc = in.substring(0, offset - chksumoffset).toCharArray();
            for (char c : cc)
                chksumInt ^= c;

            String chksumStr = String.format(Locale.US, "%02X\r", (((chksumInt ^ '\r') ^ 0xab))); //xor with the end char and 0xab

            if (!chksumStr.contains( in.substring(offset - (chksumoffset - 1)))) {
                Log.v(TAG, "Checksum error");
                return false;
            }

            return true;
    }

    public void setModel(ABGarminType model) {
        this.model = model;
        // Overwrites any level received by :SK, and a later :SK overwrites this one. The broadcast
        // carries no extras.
        device_solver_level = model.getLicenseLevel();
        Intent intent = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(intent);
    }
}
