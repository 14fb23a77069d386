/*
 * Reassembles text messages from Bluetooth LE packets and copies their comma-separated values into
 * the inherited device fields and a GunProfile. handleRX filters each packet's bytes into
 * rxString, which persists between calls, so a message may span several packets. When a carriage
 * return ends a message, parseMilRX dispatches on its first token and, for most data commands,
 * first checks the message with VerifyChecksum. Parsed values overwrite the inherited fields, set
 * the acknowledgement flags, and for ":AB" broadcast an ACTION_BALLISTICS_DUMP intent.
 */
package com.tellelio.appliedballistics.rxhandlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellelio.appliedballistics.managers.DeviceSyncManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class MilDeviceRx extends DeviceData {
    static String TAG = "MilDeviceRx";

    /**
     * Holds the message being built from ':' onward; it is never reset between packets, only by
     * ':' or a carriage return.
     */
    protected String rxString = "";

    Context context;
    DeviceSyncManager deviceSyncManager;

    /**
     * Gathers profile values from separate ":A1", ":A2" and ":A3" messages; nothing here resets
     * it, so each message only overwrites its own fields.
     */
    GunProfile lastProfile = new GunProfile();

    public MilDeviceRx(Context context, DeviceSyncManager deviceSyncManager) {
        this.context = context;
        this.deviceSyncManager = deviceSyncManager;
    }

    @Override
    public boolean handleRX(byte[] rx) {

        // Replaced with each packet decoded byte-for-byte as Latin-1, before any filtering.
        BluetoothLeService.rxStringRawCommunicationQueue = new String(rx, StandardCharsets.ISO_8859_1);

        boolean handled = false;
        for (int j = 0; j < rx.length; j++) {

            // only accept characters that can appear in a message; everything else is ignored
            if (Character.isAlphabetic(rx[j]) || Character.isDigit(rx[j])||
                    rx[j]==0x0D ||
                    rx[j] == ':' ||
                    rx[j] == '+' ||
                    rx[j] == '-' ||
                    rx[j] == ' ' ||
                    rx[j] == ',' ||
                    rx[j] == '.') {
                // ':' starts a new message, CR ends it
                if (rx[j] == ':') {
                    // A ':' discards anything already buffered, so a partial message left by an
                    // earlier packet is dropped once a new one begins.
                    rxString = ":";
                } else {
                    if (rx[j]==0x0D) {
                        // The carriage return is never appended, so the parsed string ends with
                        // the checksum characters, e.g. ":GS,...,88".
                        parseMilRX(rxString);
                        // The buffer is cleared and the bytes after the CR in this packet are still
                        // examined.
                        rxString = "";
                        handled = true;
                    } else
                        rxString = rxString + String.format(Locale.US, "%c", rx[j]);
                }
            }
        }
        // True when at least one complete message ended in this packet; bytes after the last
        // carriage return stay buffered for the next call.
        return handled;
    }

    public void parseMilRX(String dataString) {
        // StringTokenizer skips empty fields, so ",," yields no token and every later value shifts
        // one position.
        StringTokenizer tokens = new StringTokenizer(dataString, ",");
        if (!tokens.hasMoreTokens())
            return;
        String Command = tokens.nextToken();
        Log.d("BLE", "Mil RX: " + dataString);

        if (Command.equals(":BS")) { // battery
            return;
        }
        // Values are assigned in order, so a bad number keeps the fields parsed before it and
        // leaves the rest at their old values. The trailing checksum token is never read.
        if (Command.equals(":GS") || Command.equals(":GO")) { // eat atmospheric data
            if (!VerifyChecksum(dataString))
                return;
            // Reset only once the checksum passes.
            no_ack_counter = 0;
            try {
                temp = Double.parseDouble(tokens.nextToken());
                pressure = Double.parseDouble(tokens.nextToken());
                humidity = Double.parseDouble(tokens.nextToken());
                inc = Double.parseDouble(tokens.nextToken());
                az = Double.parseDouble(tokens.nextToken());
                // The single wind speed value is copied into both ws1 and ws2.
                ws1 =ws2 =Double.parseDouble(tokens.nextToken());
                wd =Double.parseDouble(tokens.nextToken());
            } catch (NumberFormatException | NoSuchElementException e) {
            }
        }
        // Any reply sets both acknowledgement flags, and "FAIL" also sets syncFailed; a reply with
        // no token throws before the flags are set.
        if (Command.equals(":AS")) { //ack sync rx
            try {
                String data = tokens.nextToken();
                if (data.equals("FAIL"))
                    syncFailed = true;
                device_ack_received = true;
                ack_received = true;
                if (data.equals("SYNC"))
                    return;
            } catch (Exception e) {
            }
        }

        // Needs a valid checksum; the four values fill mv, bc, bw and bd in that order.
        if (Command.equals(":A1")) { //profile 1 rx
            try {
                if (!VerifyChecksum(dataString))
                    return;
                String mvtemp = tokens.nextToken();
                lastProfile.mv= Double.parseDouble(mvtemp);// mv
                String bctemp = tokens.nextToken();
                lastProfile.bc=  Double.parseDouble(bctemp);// bc
                String bwtemp = tokens.nextToken();
                lastProfile.bw= Double.parseDouble(bwtemp);// bw
                String bdtemp = tokens.nextToken();
                lastProfile.bd= Double.parseDouble(bdtemp);// bd
            } catch (NumberFormatException | NoSuchElementException e) {
            }
        }
        if (Command.equals(":A2")) { //profile 2 rx
            try {
                if (!VerifyChecksum(dataString))
                    return;
                String bltemp = tokens.nextToken();
                lastProfile.bl= Double.parseDouble(bltemp);// bl
                String zrtemp = tokens.nextToken();
                lastProfile.zr= Double.parseDouble(zrtemp);// zr
                String shitemp = tokens.nextToken();
                lastProfile.shi= Double.parseDouble(shitemp);// shi
                String bttemp = tokens.nextToken();
                lastProfile.bt= Double.parseDouble(bttemp);// bt
            } catch (NumberFormatException | NoSuchElementException e) {
            }
        }
        // Besides the profile id and pro string, this message overwrites the inherited temp,
        // pressure, humidity and latitude.
        if (Command.equals(":A3")) { //profile 3 rx
            try {
                if (!VerifyChecksum(dataString))
                    return;
                String temptemp = tokens.nextToken();
                temp = Double.parseDouble(temptemp);// temp
                String pressuretemp = tokens.nextToken();
                pressure = Double.parseDouble(pressuretemp);// pressure
                String humiditytemp = tokens.nextToken();
                humidity = Double.parseDouble(humiditytemp);// humidity
                String latitudetemp = tokens.nextToken();
                latitude = Double.parseDouble(latitudetemp);// latitude
                String proIdtemp = tokens.nextToken();
                lastProfile.profileId=  Integer.parseInt(proIdtemp);// profileID
                String protemp = tokens.nextToken();
                lastProfile.pro= protemp;// pro
            } catch (NumberFormatException | NoSuchElementException e) {
            }
        }

        // Ten values in fixed order: hold index, elevation, two windages, range, two wind speeds,
        // wind direction, energy and velocity.
        if (Command.equals(":AB")) { //AB rx
            try {
                if (!VerifyChecksum(dataString))
                    return;
                String holdIndex = tokens.nextToken();
                curHoldSetting = Integer.parseInt(holdIndex);// table index
                String htemp = tokens.nextToken();
                el = Double.parseDouble(htemp);// elevation
                String wd1temp = tokens.nextToken();
                wd1 = Double.parseDouble(wd1temp);// windage
                String wd2temp = tokens.nextToken();
                wd2 = Double.parseDouble(wd2temp);// windage
                String rngtemp = tokens.nextToken();
                rng = Double.parseDouble(rngtemp);// range
                String ws1temp = tokens.nextToken();
                ws1 = Double.parseDouble(ws1temp);
                String ws2temp = tokens.nextToken();
                ws2 = Double.parseDouble(ws2temp);
                String wdtemp = tokens.nextToken();
                wd= Double.parseDouble(wdtemp);
                // The received direction is divided by 30 before storing, e.g. 90 becomes 3.0.
                wd = wd / 30;
                String energytemp = tokens.nextToken();
                energy = Double.parseDouble(energytemp);
                String velocityTemp=tokens.nextToken();
                velocity=Double.parseDouble(velocityTemp);

            } catch (NumberFormatException | NoSuchElementException e) {
            }
            // Sent after any message that passes the checksum, even when parsing stopped partway.
            Intent updateIntent = new Intent("ACTION_BALLISTICS_DUMP");
            context.sendBroadcast(updateIntent);
        }
        if (Command.equals(":AE")) {
            // rx error
        }
        if (Command.equals(":AX")) {
            // rx error
        }
        if (Command.equals(":AK")) { //ack
            device_ack_received = true;
            ack_received = true;
        }
        // Clears only device_ack_received; ack_received keeps its value.
        if (Command.equals(":NA")) { // no ACK
            device_ack_received = false;
        }
        // No checksum is checked; the second token is stored as-is when present.
        if (Command.equals(":GI")) { // device ID
            if (tokens.hasMoreTokens())
                deviceID = tokens.nextToken();
        }
        // Sets only ack_received, unlike ":AK", which sets both flags.
        if (Command.equals(":SK")) { //ack
            ack_received = true;
        }
    }
    /**
     * XORs every character except the last three, then 0x0D and 0xAB, and formats the result as
     * two uppercase hex digits. The last two characters must match them. For ":GS,88", ':' ^ 'G' ^
     * 'S' is 0x2E, ^0x0D gives 0x23 and ^0xAB gives 0x88, so it passes.
     */
    public boolean VerifyChecksum( String data )
    {
        char checksum = 0;
        if( data == null || data.length() < 3 )
        {
            com.telradex.common.Log.v( TAG, "Checksum error");
            return false;
        }
        // XOR over everything before the checksum portion of the string
        char chsum[] = data.substring( 0, data.length() - 3 ).toCharArray();
        // The excluded three characters are the comma and the two checksum digits.
        for( char c : chsum )
            checksum ^= c;
        checksum ^= (char)0xD;
        checksum ^= (char)0xAB;
        // The format is uppercase, so lowercase hex digits in the message never match.
        if( (String.format( "%02X\r", (int)checksum ).contains( data.substring( data.length() - 2 ) )) )
            return true;
        com.telradex.common.Log.v( TAG, "Checksum error");
        return false;
    }
}
