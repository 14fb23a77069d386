/*
 * Turns the byte stream of a Bluetooth LE wind device into shared readings and Android broadcasts.
 * handleRX keeps only printable protocol bytes and builds messages that run from ':' to '\r', then
 * hands each finished message to parseCalypsoRx. The parser splits each message on commas and
 * picks its fields by the leading code. It stores wind values, the battery level or the firmware
 * version, and sends a broadcast when a Context is present. Malformed messages are logged and
 * dropped.
 */
package com.tellelio.appliedballistics.rxhandlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CalypsoRx extends DeviceData {

    Context context;

    public CalypsoRx(Context context)
    {
        this.context = context;
    }

	static String TAG = CalypsoRx.class.getSimpleName();

    /**
     * Holds a partial message across handleRX calls, so a message split over several chunks is
     * joined. The '\r' branch doesn't clear it; only the next ':' resets it.
     */
    protected String rxString = "";

    /**
     * Static, so the last reported level is shared by every instance and read back by getBattery.
     */
    public static int battery;

    @Override
    public boolean handleRX(byte[] dataGet) {

        // Overwrites the shared raw-text field with this chunk alone. ISO-8859-1 maps each byte to
        // one char, so the chunk is recorded before any filtering.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(dataGet, StandardCharsets.ISO_8859_1);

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
                    parseCalypsoRx(rxString);
                } else
                    rxString = rxString.concat(String.format(Locale.US, "%c", rxByte));

            }
        }

        return true;

    }

    void parseCalypsoRx(String rxString)
    {

        Log.d(TAG, "RX: " + rxString);

        StringTokenizer st = new StringTokenizer(rxString,",");

        String msgCode;

        try {

        // An empty message throws NoSuchElementException here, which is caught below. The code
        // checks that follow are independent, and a field that fails to parse leaves earlier
        // fields of the same message already stored. For example, ':WU,0,3.5,4.1,270' skips the
        // second token and sets ws1 to 3.5, ws2 to 4.1 and wd to 270.
        msgCode = st.nextToken();

        if (msgCode.equals(":WU")) {

            st.nextToken();

            ws1 = Double.parseDouble(st.nextToken());
            ws2 = Double.parseDouble(st.nextToken());
            wd = Double.parseDouble(st.nextToken());

            if (context != null) {
                Intent intent = new Intent("CALYPSO_WIND_RECEIVED");
                context.sendBroadcast(intent);
            } else {
                Log.d("parse","unable to broadcast");
            }

        }

        if (msgCode.equals(":CC")) {

            st.nextToken();

            int status = Integer.parseInt(st.nextToken());

            if (context != null) {

                Intent intent = new Intent("CALYPSO_STATUS");
                intent.putExtra("status", status);
                context.sendBroadcast(intent);

            }

        }

        if (msgCode.equals(":BA")) {

            battery = Integer.parseInt(st.nextToken());

            if (context != null) {

                Intent intent = new Intent("CALYPSO_BATTERY");
                intent.putExtra("battery", battery);
                context.sendBroadcast(intent);

            }


        }

        if (msgCode.equals(":VR")) {

            try {

                device_fw_version = st.nextToken();

                if (context != null) {
                    Intent intent = new Intent("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION");
                    context.sendBroadcast(intent);
                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        } catch (NoSuchElementException | NumberFormatException e) {

            Log.w(TAG, "Malformed message: " + rxString, e);

        }

    }

    public int getBattery() {
        return battery;
    }

    static boolean verifyChecksum(String rxString, boolean doubleNibble)
    {

        int multiplier = 3;

        if (doubleNibble)
            multiplier = 4;

        // Drops the last three characters, or four when doubleNibble is set, and XORs the rest.
        // That XOR is mixed with 0x0d and 0xab and compared, as uppercase hex, with the tail after
        // its first character. For ':A,DD', ':' ^ 'A' is 0x7B and 0x0d ^ 0xab ^ 0x7B is 0xDD, so
        // it passes. A string shorter than the dropped count throws
        // StringIndexOutOfBoundsException.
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
