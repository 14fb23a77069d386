/*
 * Reads the text protocol of a Bluetooth LE rangefinder and spreads each message's fields into
 * static state: atmospheric and wind readings, profile values, solver results, acknowledgement
 * flags and license levels. handleRX joins filtered bytes into ':'-to-'\r' messages and calls the
 * static parseGarminRx. That method dispatches on the comma-separated message code and, for most
 * codes that carry data, first checks the trailing hex checksum with verifyChecksum. Because
 * parsing is static, license changes go to the callback given to the most recent constructor.
 */
package com.tellelio.appliedballistics.rxhandlers;

import android.content.Context;
import android.util.Log;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.callbacks.GarminCallback;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.StringTokenizer;

public class GarminRx extends DeviceData {

    /**
     * Static and replaced by every constructor, because the static parser reaches it from :LL and
     * :SK messages.
     */
    private static GarminCallback callback;

    Context context;

    public GarminRx(Context context, GarminCallback garminCallback)
    {
        this.context = context;
        callback = garminCallback;
    }

	static String TAG = GarminRx.class.getSimpleName();
    static final int MAXIMUM_PROFILE_COUNT = 50;
    protected String rxString = "";

    public static String curGunName = "---";
    public static int curProfileNum = 0;

    public static double pres;
    public static double hum;
    public static double incl;
    public static double lat;
    public static double mv;
    public static double bc;
    public static double bw;
    public static double bd;
    public static double bl;
    public static double zr;
    public static double bh;
    public static double rt;


    /**
     * Profile count from the last :GN message that passed its checksum.
     */
    static int profileCount;
	
    
    @Override
    public boolean handleRX(byte[] dataGet) {
        // Copied before the protocol check below, so the raw chunk is recorded even when this
        // handler declines it.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(dataGet, StandardCharsets.ISO_8859_1);

        // When the device named by rangefinderName uses the newer protocol, this returns false
        // without parsing and rxString is left untouched.
        if (ABMobile.garminManager.useNewComms(BluetoothLeService.rangefinderName))
            return false;

        // True only if this chunk held at least one '\r' and so completed a message; a chunk
        // carrying only part of a message returns false.
        boolean handled = false;
        for (byte rxByte : dataGet) {
            // only letters, digits and the protocol's punctuation are kept; any other byte in a Bluetooth LE stream chunk is ignored
            if(Character.isAlphabetic(rxByte)   ||
                    Character.isDigit(rxByte)     ||
                    rxByte == '\r'                ||
                    rxByte == ':'                 ||
                    rxByte == '+'                 ||
                    rxByte == '-'                 ||
                    rxByte == ' '                 ||
                    rxByte == ',' || rxByte == '.') {
                //
                // ':' starts a new message, '\r' ends the current one and hands it to the parser.
                //
                if (rxByte == (byte) ':')
                    rxString = ":";
                else if (rxByte == (byte) '\r') {
                    parseGarminRx(rxString);
                    handled = true;
                } else
                    rxString = rxString.concat(String.format(Locale.US, "%c", rxByte));

            }
        }

        return handled;

    }

    static void parseGarminRx(String rxString)
    {

        Log.d(TAG, "RX: " + rxString);

        StringTokenizer st = new StringTokenizer(rxString,",");
        // Returns on a message with no token. The code blocks below are separate if statements,
        // not else-if, so one code can match more than one block; ':AS' reaches both of its
        // blocks.
        if (!st.hasMoreTokens())
            return;

        String msgCode;

        msgCode = st.nextToken();

        if (msgCode.equals(":GN")) {
            try {
                // command is variable length - arg0 = <profile_count>, last 3 characters is checksum
                if (!verifyChecksum(rxString, false))
                    return;
                // For ':GN,5,XX' with a valid XX, profileCount becomes 5 and both ack flags are
                // set. A failed checksum returns before either flag changes.
                profileCount = Integer.parseInt(st.nextToken());
                device_ack_received = true;
                ack_received = true;
            } catch (NumberFormatException e) {
            }
        }

        if ((msgCode.equals(":GS")) || (msgCode.equals(":GO"))) {
            // The checksum check sits outside the try, and only NumberFormatException is caught. A
            // missing field throws NoSuchElementException out to handleRX, and fields parsed
            // before a bad one stay updated.
            if (!verifyChecksum(rxString,false))
                return;
            try {
                temp = Double.parseDouble(st.nextToken());
                pressure = Double.parseDouble(st.nextToken());
                humidity = Double.parseDouble(st.nextToken());
                inc = Double.parseDouble(st.nextToken());
                az = Double.parseDouble(st.nextToken());
                // One wind value feeds both ws1 and ws2.
                ws1 = ws2 = Double.parseDouble(st.nextToken());
                wd = Double.parseDouble(st.nextToken());
            } catch (NumberFormatException e) {


            }
        }

        if (msgCode.equals(":AS")) {

            try {

                String ack = st.nextToken();

                ack.equals("FAIL");
                // Any acknowledgement word sets device_ack_received. A SYNC reply returns here,
                // which skips the second ':AS' block at the end.
                device_ack_received = true;

                if (ack.equals("SYNC"))
                    return;

            } catch (Exception e) {

            }

        }

        if (msgCode.equals(":A1")) {

            try {
                if (!verifyChecksum(rxString,false))
                    return;
                mv = Double.parseDouble(st.nextToken());
                bc = Double.parseDouble(st.nextToken());
                bw = Double.parseDouble(st.nextToken());
                bd = Double.parseDouble(st.nextToken());
            } catch (NumberFormatException e) {

            }

        }

        if (msgCode.equals(":A2")) {

            try {
                if (!verifyChecksum(rxString,false))
                    return;
                bl = Double.parseDouble(st.nextToken());
                zr = Double.parseDouble(st.nextToken());
                bh = Double.parseDouble(st.nextToken());
                rt = Double.parseDouble(st.nextToken());
            } catch (NumberFormatException e) {

            }

        }

        if (msgCode.equals(":A3")) {

            try {
                if (!verifyChecksum(rxString,false))
                    return;
                // Shares the temp field with :GS/:GO, but pressure and humidity go to this class's
                // own pres and hum, not to pressure and humidity.
                temp = Double.parseDouble(st.nextToken());
                pres = Double.parseDouble(st.nextToken());
                hum = Double.parseDouble(st.nextToken());
                lat = Double.parseDouble(st.nextToken());
                // curProfileNum must be a plain integer. A value like '2.0' throws
                // NumberFormatException, leaving temp, pres, hum and lat already updated and
                // curGunName unchanged.
                curProfileNum = Integer.parseInt(st.nextToken());
                curGunName = st.nextToken();
            } catch (NumberFormatException e) {

            }

        }

        if (msgCode.equals(":AB")) {

            try {
                if (!verifyChecksum(rxString,false))
                    return;
                curHoldSetting = Integer.parseInt(st.nextToken());
                el = Double.parseDouble(st.nextToken());
                wd1 = Double.parseDouble(st.nextToken());
                wd2 = Double.parseDouble(st.nextToken());
                rng = Double.parseDouble(st.nextToken());
                ws1 = Double.parseDouble(st.nextToken());
                ws2 = Double.parseDouble(st.nextToken());
                // The raw direction is divided by 30 before it is stored, so a field of 90 stores
                // 3.0.
                wd = Double.parseDouble(st.nextToken()) / 30;
                energy = Double.parseDouble(st.nextToken());
                velocity = Double.parseDouble(st.nextToken());
            } catch (NumberFormatException e) {

            }

        }

        if (msgCode.equals(":AE")) {

        }

        if (msgCode.equals(":AX")) {



        }

        if (msgCode.equals(":AK")) {
            device_ack_received = true;
            // :AK sets both ack flags, while :NA below clears only device_ack_received and leaves
            // ack_received as it is.
            ack_received = true;
        }

        if (msgCode.equals(":PA")) {



        }

        if (msgCode.equals(":RA")) {



        }

        if (msgCode.equals(":NA")) {

            device_ack_received = false;

        }

        if (msgCode.equals(":AQ")) {



        }

        if (msgCode.equals(":AU")) {


            st.nextToken();

        }

        if (msgCode.equals(":AG")) {


            try {
                st.nextToken();
            } catch (Exception nfe) {
                System.out.println("---> BAD NUMBER");
            }

        }

        if (msgCode.equals(":GI")) { // get device ID
            // No checksum check here; the token after the code is taken whole as deviceID and
            // mirrored into Preferences. A bare ':GI' throws NoSuchElementException.
            deviceID = st.nextToken();
            Preferences.deviceID = deviceID;
            ack_received = true;

        }

        if (msgCode.equals(":LL")) { // get solver level & licenses
            // ack_received is set before the checksum check, so a :LL reply with a bad checksum
            // still counts as acknowledged even though no levels are stored.
            ack_received = true;
            int levelCount;

            if (!verifyChecksum(rxString,false))
                return;

            try {
                // levelCount says how many level tokens follow, and levels 2 to 4 are zeroed first
                // so values from an earlier reply don't remain. For ':LL,2,3,1,XX', level 1
                // becomes 3, level 2 becomes 1, levels 3 and 4 stay 0, and the checksum token is
                // never read.
                levelCount = Integer.parseInt(st.nextToken());
                licenseLevel1Int = Integer.parseInt(st.nextToken());
                licenseLevel2Int = 0;
                licenseLevel3Int = 0;
                licenseLevel4Int = 0;

                if (levelCount > 1)
                    licenseLevel2Int = Integer.parseInt(st.nextToken());
                if (levelCount > 2)
                    licenseLevel3Int = Integer.parseInt(st.nextToken());
                if (levelCount > 3)
                    licenseLevel4Int = Integer.parseInt(st.nextToken());

                Log.d("RxData","Available Licenses:");

                if (licenseLevel1Int > 0)
                    Log.d("RxData","Level 1 "  + licenseLevel1Int);

                if (licenseLevel1Int > 0)
                    Log.d("RxData","Level 1 "  + licenseLevel2Int);

                if (licenseLevel1Int > 0)
                    Log.d("RxData","Level 1 "  + licenseLevel3Int);

                if (licenseLevel1Int > 0)
                    Log.d("RxData","Level 1 "  + licenseLevel4Int);

                // Names are matched case-insensitively by substring. Otherwise provisioning starts
                // only when deviceID lacks '---'. Any exception in this block, including one from
                // a missing token, is printed and swallowed.
                if ((BluetoothLeService.rangefinderName.toLowerCase().contains("tactix") && BluetoothLeService.rangefinderName.toLowerCase().contains("delta")) || (BluetoothLeService.rangefinderName.toLowerCase().contains("foretrex 901"))) {
                    // these devices get solver level 4 without provisioning
                    DeviceData.device_solver_level = 4;
                    callback.licenseLevelChanged(DeviceData.device_solver_level);
                } else if (!deviceID.contains("---")) {
                    new ProvisioningTask().execute("");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (msgCode.equals(":SK")) { // get solver level

            ack_received = true;
            // No checksum check or catch here, so a non-integer level throws NumberFormatException
            // out of the parser before the callback runs.
            device_solver_level = Integer.parseInt(st.nextToken());

            callback.licenseLevelChanged(device_solver_level);

        }

        if (msgCode.equals(":AN")) {

            try {
                StringTokenizer stTmp = new StringTokenizer(rxString,",");
                stTmp.nextToken();
                stTmp.nextToken();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (msgCode.equals(":AP")) {

            try {

                st.nextToken();

                String name = st.nextToken();

                if (name == null)
                    return;

                String xMuzzleVelocity     = st.nextToken();

                if (xMuzzleVelocity == null)
                    return;

                String xBallisticCoeff     = st.nextToken();

                if (xBallisticCoeff == null)
                    return;

                String xBulletWeight       = st.nextToken();

                if (xBulletWeight == null)
                    return;

                st.nextToken();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        if (msgCode.equals(":AV")) {



        }

        if (msgCode.equals(":AM")) {



        }

        if (msgCode.equals(":AC")) {



        }

        if (msgCode.equals(":AS")) {

            System.out.println("---------> Profile Saved... ");

        }

    }

    static boolean verifyChecksum(String rxString, boolean doubleNibble)
    {

        int multiplier = 3;

        if (doubleNibble)
            multiplier = 4;

        // The body before the last three characters is XORed and mixed with 0x0d and 0xab. The
        // result must match the two hex digits after the final comma. The expected text is built
        // with %02X, so lowercase digits in a message never match.
        char[] chars = rxString.substring(0,rxString.length() - multiplier).toCharArray();
        int xorChecksum = 0;
        for (char c : chars) {
            xorChecksum ^= c;
        }
        int chk = 0x0d ^ 0xab ^ xorChecksum;
        if (String.format(Locale.US, "%02X\r",chk).contains(rxString.substring(rxString.length() - multiplier + 1))) {
            return true;
        } else {
            Log.v(TAG,"Checksum error");
        }

        return false;

    }
	
}
