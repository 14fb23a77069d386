/*
 * Decodes the mil device's ASCII protocol into the shared DeviceData fields. handleRX assembles
 * frames from ':' to carriage return and passes each one to parseMilRX. parseMilRX dispatches on
 * the first comma-separated token, checks the trailing checksum on data frames, and then parses
 * the fields in a fixed order. Outgoing commands are queued as BTEvents on BluetoothLeService, and
 * setModel publishes the license level that sets profile limits.
 */
package com.telradex.common.bluetooth.devices.mil;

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

public class ABMilRx extends DeviceData {
    static String TAG = "ABMilRx";
    public ABMilType model;
    Context context;
    /**
     * Frame being assembled; a ':' restarts it, and it is not cleared after a carriage return, so
     * stray bytes between frames are dropped when the next ':' arrives.
     */
    protected String rxString = "";
    /**
     * Fields from :A1, :A2 and :A3 frames build up here across frames.
     */
    GunProfile lastProfile = new GunProfile();

    public ABMilRx(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleRX(byte[] data) {
        BluetoothLeService.rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);

        for( int i = 0 ; i < data.length; i++ ) {
            // Other bytes are dropped silently; because rxString persists between calls, one frame
            // may arrive split over several packets.
            if(Character.isAlphabetic(data[i]) || Character.isDigit(data[i])
                    || data[i]==0x0D || data[i]==':'|| data[i]=='+'|| data[i]=='-'
                    || data[i]==' '|| data[i]==','|| data[i]=='.') {

                if( data[i] == ':')
                    rxString=":";
                else if( data[i] == 0x0D)
                    parseMilRX(rxString);
                else{
                    rxString+=String.format(Locale.US,"%c",data[i]);
                }
            }
        }
        return true;
    }

    public void parseMilRX(String rx) {

        String CMD, temp1;
        StringTokenizer st1 = new StringTokenizer(rx, ",");
        if (!st1.hasMoreTokens())
            return;
        CMD = st1.nextToken();
        Log.d("BLE", "Mil RX: "+rx);

        if( CMD.equals(":BS") ) {
            return;
        }

        // Live sensor frame: after the checksum, tokens fill temp, pressure, humidity, inc, az,
        // then one value for both ws1 and ws2, then wd. A bad number stops parsing there, leaving
        // the earlier fields updated.
        if( CMD.equals(":GS") || CMD.equals(":GO")) {

            if( !VerifyChecksum(rx))
                return;

            no_ack_counter=0;

            try {
                temp = Double.parseDouble(st1.nextToken());
                pressure = Double.parseDouble(st1.nextToken());
                humidity = Double.parseDouble(st1.nextToken());
                inc = Double.parseDouble(st1.nextToken());
                az = Double.parseDouble(st1.nextToken());
                ws1=ws2 = Double.parseDouble(st1.nextToken());
                wd = Double.parseDouble(st1.nextToken());

            } catch (NumberFormatException ignored) {
            }
        }

        // Any second token sets both ack flags, and FAIL also sets syncFailed; a missing token is
        // swallowed by the catch and the flags stay unchanged.
        if (CMD.equals(":AS")) {
            try {
                temp1 = st1.nextToken();
                if( temp1.equals("FAIL") ) {
                    syncFailed = true;
                }
                device_ack_received = true;
                ack_received = true;

                if( temp1.equals("SYNC"))
                    return;

            } catch (Exception ignored) {
            }
        }

        // :A1, :A2 and :A3 each fill lastProfile fields in fixed token order; :A3 also refreshes
        // temp, pressure, humidity and latitude and takes the profile id and the pro string.
        if( CMD.equals(":A1") ) {
            try {

                if( !VerifyChecksum(rx))
                    return;

                temp1 = st1.nextToken();
                lastProfile.mv = Double.parseDouble(temp1);
                temp1 = st1.nextToken();
                lastProfile.bc = Double.parseDouble(temp1);
                temp1 = st1.nextToken();
                lastProfile.bw = Double.parseDouble(temp1);
                temp1 = st1.nextToken();
                lastProfile.bd = Double.parseDouble(temp1);


            } catch (NumberFormatException ignored) {
            }
        }

        if( CMD.equals(":A2") ) {
            try {

                if( !VerifyChecksum(rx))
                    return;

                temp1 = st1.nextToken();
                lastProfile.bl = Double.parseDouble(temp1);
                temp1 = st1.nextToken();
                lastProfile.zr = Double.parseDouble(temp1);
                temp1 = st1.nextToken();
                lastProfile.shi = Double.parseDouble(temp1);
                temp1 = st1.nextToken();
                lastProfile.bt = Double.parseDouble(temp1);

            } catch (NumberFormatException ignored) {
            }
        }
        if( CMD.equals(":A3") ) {
            try {

                if( !VerifyChecksum(rx))
                    return;

                temp = Double.parseDouble(st1.nextToken());
                pressure = Double.parseDouble(st1.nextToken());
                humidity = Double.parseDouble(st1.nextToken());
                latitude = Double.parseDouble(st1.nextToken());

                temp1 = st1.nextToken(); //profile number
                lastProfile.profileId = Integer.parseInt(temp1);

                temp1 = st1.nextToken();
                lastProfile.pro = temp1;

            } catch (NumberFormatException ignored) {
            }
        }
        // wd arrives scaled and is divided by 30, so a token of 90 stores 3.0. The broadcast below
        // still runs after a number error, but not after a checksum failure, which returns first.
        if( CMD.equals(":AB") ) {
            try {

                if( !VerifyChecksum(rx))
                    return;

                curHoldSetting = Integer.parseInt(st1.nextToken());
                el = Double.parseDouble(st1.nextToken());
                wd1 = Double.parseDouble(st1.nextToken());
                wd2 = Double.parseDouble(st1.nextToken());
                rng = Double.parseDouble(st1.nextToken());
                ws1=Double.parseDouble(st1.nextToken());
                ws2=Double.parseDouble(st1.nextToken());
                wd=Double.parseDouble(st1.nextToken())/30;
                energy=Double.parseDouble(st1.nextToken());
                velocity=Double.parseDouble(st1.nextToken());
            } catch (NumberFormatException ignored) {
            }
            Intent intent = new Intent("ACTION_BALLISTICS_DUMP");
            context.sendBroadcast(intent);

        }

        if (CMD.equals(":AK")) {
            device_ack_received = true;
            ack_received = true;
        }

        // :GI stores the second token as deviceID.
        if (CMD.equals(":NA")) {
            device_ack_received = false;
        } else if (CMD.equals(":GI")) {

            deviceID = st1.nextToken();
        }else if( CMD.equals(":SK")) {
            ack_received = true;
        }
    }
    /**
     * XORs every character except the last three (a separator and two hex digits), then XORs in
     * 0x0D and 0xAB. Example: ":GO,94" has body ":GO": 0x3A^0x47^0x4F = 0x32, ^0x0D = 0x3F, ^0xAB
     * = 0x94, so it passes. The device's hex digits must be uppercase to match.
     */
    public boolean VerifyChecksum(String rx) {
        char bin[] = rx.substring(0,rx.length()-3).toCharArray();

        int checksum=0;
        for( int i = 0; i < bin.length; i ++) {
            checksum = (checksum^bin[i]);
        }
        checksum = checksum^0xD^0xAB;
        String hex = String.format("%02X\r",checksum);

        if(hex.contains(rx.substring(rx.length()-2))) {
            return true;
        }else
        {
            com.telradex.common.Log.v(TAG, "Checksum error");
            return false;
        }
    }



    /**
     * Manual mode sends the value with two decimals in Locale.US, e.g. 21.456 gives
     * ":TO,S,21.46\r", and the dot keeps the comma-separated frame intact; otherwise ":TO,C\r" is
     * sent.
     */
    public void sendTempOverride(double temp, boolean manual) {
        BluetoothLeService.sendMessage(new BTEvent(":EG") {
            @Override
            public void run() {
                if( manual )
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.US,":TO,S,%1.2f\r", temp), false);
                else
                    BluetoothLeService.mBluetoothLeService.sendCustomCommand(":TO,C\r", false);
            }
        });
    }
    public void sendGO() {
        BluetoothLeService.sendMessage(new BTEvent(":GO") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.sendCustomCommand(":GO\r", false);
            }
        });
    }

    /**
     * Copies the model's license level into the shared device_solver_level that
     * ABMilDevice.getMaxProfiles reads, then broadcasts DEVICE_LICENSE_LEVEL_CHANGE.
     */
    public void setModel(ABMilType model) {
        this.model = model;
        device_solver_level = model.getLicenseLevel();
        Intent intent = new Intent("DEVICE_LICENSE_LEVEL_CHANGE");
        context.sendBroadcast(intent);
    }

}
