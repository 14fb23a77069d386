/*
 * Turns the device's text protocol into shared DeviceData fields, and sends the app's commands
 * back. handleRX filters each incoming BLE packet byte by byte and builds frames in rxString. That
 * buffer survives between calls, so a frame split across packets is joined again. Each carriage
 * return passes the finished frame to parseMilRX, which splits it on commas, checks the checksum
 * of the data frames with VerifyChecksum, and writes sensor readings, ballistic results,
 * acknowledgement flags and profile parts into inherited fields or lastProfile. The sending
 * methods never write directly: they queue BTEvent objects with BluetoothLeService, and each
 * event's run method builds and sends its command later.
 */
package com.telradex.common.bluetooth.devices.daas;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.StringTokenizer;

public class ABDaasRx extends DeviceData {

    static String TAG = "ABDaasRx";
    public ABDaasType model;
    /**
     * Holds the partial frame collected so far. A colon resets it to ":" and each carriage return
     * resets it to empty.
     */
    protected String rxString = "";
    /**
     * Filled field by field from the ":A1", ":A2" and ":A3" frames. Each frame overwrites only its
     * own fields, so the object can hold values from different frames at once.
     */
    GunProfile lastProfile = new GunProfile();

    /**
     * These display settings are sent by sync(). The queued event reads them when it runs, not
     * when sync() is called, so changes made in between still go out.
     */
    public boolean show = false;
    public int element = 0;
    public int font = 0;
    public double x_pos = 0;
    public double y_pos = 0;
    /**
     * Used for broadcasts in parseMilRX and setModel, so it must not be null when an ":AB" frame
     * arrives or setModel is called.
     */
    Context context;

    public ABDaasRx(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleRX(byte[] inBytes) {
        byte[] bytes = inBytes;
        // Replaced, not appended, on every call. ISO-8859-1 maps each byte to exactly one char, so
        // the raw copy keeps every byte.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(bytes, StandardCharsets.ISO_8859_1);

        for (int i = 0; i < bytes.length; i++) {

            // Only letters, digits, CR, colon, plus, minus, space, comma and period pass. Anything
            // else, such as a line feed, is dropped without ending the frame. Bytes above 0x7F are
            // negative in Java, so they fail the letter and digit tests.
            if (Character.isAlphabetic(bytes[i])
                    || Character.isDigit(bytes[i])
                    || bytes[i] == 0x0D || bytes[i] == 0x3A || bytes[i] == 0x2B
                    || bytes[i] == 0x2D || bytes[i] == 0x20 || bytes[i] == 0x2c
					|| bytes[i] == 0x2E/*dec point*/) {
                // Every command starts with a colon, so any bytes collected before it are thrown
                // away.
                if ( bytes[ i ] == 0x3a ) {
                    /* recv'd ":" - restart parsing */
                    this.rxString = ( ":" );
                }
                else if ( bytes[ i ] == 0xd ) {
                    /* recv'd CR - probably end of a command, check it */

                    if (!this.rxString.isEmpty()) {
                        parseMilRX(rxString);
                    }
                    // The buffer is cleared even after an empty CR, so a CR never ends up inside
                    // rxString and parseMilRX always gets frames without it.
                    this.rxString = "";
                } else {
                    this.rxString += String.format(Locale.US, "%c", bytes[i]);
                }

            }
        }

        // Always reports the packet as handled, whatever it contained.
        return true;
    }

    /**
     * Picks the branch from the first comma-separated token; for example, ":AK" sets both
     * acknowledgement flags. The branches up to ":AK" are separate if statements, while the group
     * from ":NA" on is one else-if chain.
     */
    public void parseMilRX(String stringData)
    {
        StringTokenizer parsedStringMessage;

        parsedStringMessage = new StringTokenizer( stringData, "," );

        String milCommand = parsedStringMessage.nextToken();
       Log.d("BLE", "DAAS RX: "+stringData);
		if(milCommand.equals(":BS")) {
			return;
		}

        // Seven values are read in this fixed order, and anything after them is ignored. A
        // malformed number stops parsing at that field, and the fields before it keep their new
        // values.
        if(milCommand.equals(":GS") || milCommand.equals(":GO")) {
            if (!VerifyChecksum(stringData)) {
                return;
            }
            // The counter is reset only after the checksum passes, so a corrupt frame does not
            // count as a reply.
            no_ack_counter = 0;
            try {

                temp = Double.parseDouble(parsedStringMessage.nextToken());
                pressure = Double.parseDouble(parsedStringMessage.nextToken());
                humidity = Double.parseDouble(parsedStringMessage.nextToken());
                inc = Double.parseDouble(parsedStringMessage.nextToken());
                az = Double.parseDouble(parsedStringMessage.nextToken());
                // One speed token feeds both wind speed fields.
                ws1 = ws2 = Double.parseDouble(parsedStringMessage.nextToken());
                wd = Double.parseDouble(parsedStringMessage.nextToken());

            } catch (NumberFormatException nfe) {

            }
        }

        // Any reply token sets both acknowledgement flags, and "FAIL" also raises syncFailed,
        // which nothing in this class clears. If the token is missing, the exception is swallowed
        // and no flag is set.
        if(milCommand.equals(":AS")) {
            try {
                String tmp = parsedStringMessage.nextToken();
                if(tmp.equals("FAIL")) {
                    syncFailed = true;
                }
                device_ack_received = true;
                ack_received = true;
                if(tmp.equals("SYNC")) {
                    return;
                }
            }
            catch (Exception ex) {

            }
        }

		 if(milCommand.equals(":A1") ) {
             try {

                 // A failed check returns before any lastProfile field changes.
                 if (!VerifyChecksum(stringData)) {
                     return;
                 }
                 String muzzleVelocity = parsedStringMessage.nextToken();
                 lastProfile.mv = Double.parseDouble(muzzleVelocity);
                 muzzleVelocity = parsedStringMessage.nextToken();
                 lastProfile.bc = Double.parseDouble(muzzleVelocity);
                 muzzleVelocity = parsedStringMessage.nextToken();
                 lastProfile.bw = Double.parseDouble(muzzleVelocity);
                 muzzleVelocity = parsedStringMessage.nextToken();
                 lastProfile.bd = Double.parseDouble(muzzleVelocity);
             } catch (NumberFormatException nfe) {

             }
         }
        if(milCommand.equals(":A2") ) {

            try {

                if (!VerifyChecksum(stringData)) {
                    return;
                }
                String muzzleVelocity = parsedStringMessage.nextToken();
                lastProfile.bl = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                lastProfile.zr = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                lastProfile.shi = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                lastProfile.bt = Double.parseDouble(muzzleVelocity);
            } catch (NumberFormatException nfe) {

            }
        }

        if(milCommand.equals(":A3") ) {

            try {

                if (!VerifyChecksum(stringData)) {
                    return;
                }
                String muzzleVelocity = parsedStringMessage.nextToken();
                // temp, pressure and humidity are the same fields the ":GS" frame writes, so
                // whichever frame arrives last wins.
                temp = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                pressure = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                humidity = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                latitude = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                lastProfile.profileId = Integer.parseInt(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                lastProfile.pro = muzzleVelocity;
            } catch (NumberFormatException nfe) {

            }
        }

        if(milCommand.equals(":AB") ) {

            try {

                if (!VerifyChecksum(stringData)) {
                    return;
                }
                String muzzleVelocity = parsedStringMessage.nextToken();
                curHoldSetting = Integer.parseInt(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                el = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                wd1 = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                wd2 = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                rng = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                ws1 = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                ws2 = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                // The wind direction token is divided by 30, so a token of 90 is stored as 3.0.
                wd = Double.parseDouble(muzzleVelocity)/30d;
                muzzleVelocity = parsedStringMessage.nextToken();
                energy = Double.parseDouble(muzzleVelocity);
                muzzleVelocity = parsedStringMessage.nextToken();
                velocity = Double.parseDouble(muzzleVelocity);


            } catch (NumberFormatException nfe) {

            }

            /* send a broadcast intent */
            Intent intent = new Intent("ACTION_BALLISTICS_DUMP");
            // Sent after the try, so the broadcast goes out even if a number failed to parse. Only
            // a checksum failure stops it.
            context.sendBroadcast(intent);
        }
        if(milCommand.equals(":AE")) {
        }
        if(milCommand.equals(":AX")) {
        }

        if(milCommand.equals(":AK")) {
            device_ack_received = true;
            ack_received = true;

        }

		if(milCommand.equals(":NA")) {
			// Clears only the device flag and leaves ack_received as it was.
			device_ack_received = false;
		}
		else if(milCommand.equals(":GI")) {
			deviceID = parsedStringMessage.nextToken();
		}
		else if(milCommand.equals(":SK")) {
			// Sets only ack_received, unlike ":AK", which sets both flags.
			ack_received = true;

		}
        else if(milCommand.equals(":VR")) {

            try {
                // Any exception here, such as a missing version token, is printed and swallowed.
                device_fw_version = parsedStringMessage.nextToken();

                if(context != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }

    }

    /**
     * XORs every character except the last three, then XORs in 0x0D and 0xAB. The frame is
     * accepted when its last two characters equal the result written as two uppercase hex digits.
     * For ":AK,96", the XOR of ":AK" is 0x3A^0x41^0x4B = 0x30, and 0x30^0x0D^0xAB = 0x96, so "96"
     * matches. Lowercase hex digits never match. Frames arrive without a CR, so the CR in the
     * format string never takes part in the comparison.
     */
    public boolean VerifyChecksum(String aCommand) {

        boolean messageAccepted = false;

        char[] cmdArray;

        int checksum_out_count = 0;

        int checksum_calculated = 0;

        // XOR of every character except the trailing three
        cmdArray = aCommand.substring(0, aCommand.length() - 3).toCharArray();

        for (int i = 0; i < cmdArray.length; i++ ) {

            char ca = cmdArray[i];
            checksum_out_count ^= ca;
        }


        checksum_calculated = checksum_out_count ^ 0xd ^ 0xab;

        if(String.format("%02X\r", checksum_calculated).contains(aCommand.substring(aCommand.length() -2))) {
            messageAccepted = true;
        }
        else {
            com.telradex.common.Log.v(TAG, "Checksum error");
            messageAccepted = false;

        }

        return messageAccepted;


    }


    /**
     * Locale.US keeps a period as the decimal mark, so a comma can never split the field. With
     * override true, 21.456 goes out as ":TO,S,21.46\r". With override false, ":TO,C\r" is sent
     * and temp is ignored.
     */
    public void sendTempOverride(final double temp, final boolean override) {
        BluetoothLeService.sendMessage(new BTEvent(":EG") {
            @Override
            public void run() {
                if(override) {
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.US, ":TO,S,%1.2f\r",temp), false);
                }
                else {
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(":TO,C\r", false);
                }
            }
        });
    }

    /**
     * device_solver_level is set before the broadcast, so receivers see the new level. UNKNOWN
     * gives level 2 and the other constant gives 4.
     */
    public void setModel(ABDaasType model) {
        this.model = model;
        device_solver_level = model.getLicenseLevel();
        Intent intent = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(intent);
    }

    public void sync() {
        BluetoothLeService.sendMessage(new BTEvent(":CE") {
            @Override
            public void run() {
                // %.0f rounds the positions, and show goes out as 1 or 0. For example, element 2,
                // x_pos 12.6, y_pos 40, font 1 and show true give ":CE,2,13,40,1,1" before the
                // checksum is appended.
                String command = String.format(Locale.US, ":CE,%d,%.0f,%.0f,%d,%d",element,x_pos, y_pos, font,show?1:0);
                BluetoothLeService.mBluetoothLeService.serialSendMessage(BluetoothLeService.appendCheckSum(command));
            }
        });
    }

    public void forceRedrawHack() {
        BluetoothLeService.sendMessage(new BTEvent(":RS") {
            @Override
            public void run() {
                // Uses the same ":RS" prefix as reset, but with no reset-type field.
                String command = String.format(Locale.US, ":RS");
                BluetoothLeService.mBluetoothLeService.serialSendMessage(BluetoothLeService.appendCheckSum(command));
            }
        });
    }

    public void reset(final int resetType) {
        BluetoothLeService.sendMessage(new BTEvent(":RS,int") {
            @Override
            public void run() {
                String command = String.format(Locale.US, ":RS,%d",resetType);
                BluetoothLeService.mBluetoothLeService.serialSendMessage(BluetoothLeService.appendCheckSum(command));
            }
        });
    }


}
