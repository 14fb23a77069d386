/*
 * Models the Tactix8 watch. Like the other watch device it sends no settings, derives an unlock
 * code and queues :GI, :LL and :GK on connect. It also caps stored profiles by firmware version
 * and moves targets to the watch. clearTargetsOnWatch queues :RT, and sendTargetToWatch queues a
 * :TD line carrying target number, range, azimuth, inclination and target speed. Both of these
 * send bytes through the acknowledged serial path.
 */
package com.tellelio.appliedballistics.supportdevices.garmin;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;

import java.util.Locale;
import java.util.Map;

public class Tactix8Device extends ABSupportedDevice {

    public Tactix8Device(Integer id, String name, String code, String description) {
        super(id, name, code, description);
    }


    public Tactix8Device(Integer id, String name, String code, String description, int idType) {
        super(id, name, code, description, idType);
    }

    public Tactix8Device(Integer id, String name, String code, String description, int idType, deviceBrandList brand, GattAttributesBase attributes) {
        super(id, name, code, description, idType, brand, attributes);
    }

    public Tactix8Device(Integer id, String name, String code,
                        Map<Integer, String> saveLabel,
                        Map<Integer, String> wakeOnMotionLabel,
                        Map<Integer, String> autoTurnOffLabel,
                        Map<Integer, String> autoSelectDistanceLabel,
                        Map<Integer, String> unitsOfMeasureLabel,
                        Map<Integer, String> fonLabel,
                        Map<Integer, String> inclinationUnitsLabel,
                        Map<Integer, String> accuracyModeLabel) {
        super(id, name, code, saveLabel, wakeOnMotionLabel, autoTurnOffLabel, autoSelectDistanceLabel, unitsOfMeasureLabel, fonLabel, inclinationUnitsLabel, accuracyModeLabel);
    }

    @Override
    public void sendSettings() {
        //This does not apply to Garmin so overriding and doing nothing here
    }

    @Override
    public int getUnlockCode(String security) {

        // Uses the same arithmetic as the other watch device, so a given security string yields
        // the same code, for example 86832 for "A".
        int magicVal = 0;

        byte[] sec_bytes = security.getBytes();

        for (int i = 0; i < security.length(); i++)
        {
            int val = sec_bytes[i];
            // The int total can overflow and wrap; the sign is corrected after the loop.
            magicVal += (val + magicVal + ((magicVal %12) * 13) + 2) * 432;
        }
        magicVal = magicVal * 3;

        // remove any negatives
        if (magicVal < 0) magicVal = magicVal * -1;

        return magicVal;

    }

    @Override
    public int getUnlockWaitTime() {
        return 750;
    }

    @Override
    public int getMaxProfiles(int versionNumber){
        // A version of 3 or lower allows 5 profiles; version 4 or higher allows 30.
        if(versionNumber < 4){
            return 5;
        }else{
            return 30;
        }
    }


    @Override
    public void handleConnected(){
        // ask for first 3 cmds in sequential order
        BluetoothLeService.sendMessage(new BTEvent(":GI") {
            @Override
            public void run() {
                String message = BluetoothLeService.appendCheckSum(":GI");
                BluetoothLeService.mBluetoothLeService.serialSendMessage(message);
            }
        });

        BluetoothLeService.sendMessage(new BTEvent(":LL") {
            @Override
            public void run() {
                String message = BluetoothLeService.appendCheckSum(":LL");
                BluetoothLeService.mBluetoothLeService.serialSendMessage(message);
            }
        });

        BluetoothLeService.sendMessage(new BTEvent(":GK") {
            @Override
            public void run() {
                String message = BluetoothLeService.appendCheckSum(":GK");
                BluetoothLeService.mBluetoothLeService.serialSendMessage(message);
            }
        });
    }

    public void clearTargetsOnWatch() {
        BluetoothLeService.sendMessage(new BTEvent(":RT") {
            @Override
            public void run() {
                String message = BluetoothLeService.appendCheckSum(":RT");
                // Unlike the connect commands, this sends raw bytes and waits for an
                // acknowledgement.
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(message.getBytes());
            }
        });

    }

    public void sendTargetToWatch(final GPSTarget target, final int targetNumberIndex, Environment curEnv) {
        // A final alias so the queued event can reach the caller's Environment when it runs later.
        final Environment env = curEnv;

        BluetoothLeService.sendMessage(new BTEvent(":TD") {
            @Override
            public void run() {

                // For manual targets, five fields of the target's own environment are copied into
                // the caller's Environment object, which changes that object too.
                if(target.isManual) {
                    env.azimuth = target.environment.azimuth;
                    env.inclination = target.environment.inclination;
                    env.windspeed = target.environment.windspeed;
                    env.windspeed2 = target.environment.windspeed2;
                    env.winddirection = target.environment.winddirection;
                }

                // Locale.US forces '.' as the decimal separator, and the target number is 1-based.
                // For example, index 0, range 600, azimuth 90, inclination -3.5 and speed 0 give
                // ":TD,1,600.00,90.00,-3.50,0.00".
                String message = String.format(Locale.US, ":TD,%d,%.2f,%.2f,%.2f,%.2f",
                        targetNumberIndex + 1, target.solution.range, env.azimuth, env.inclination, Preferences.targetSpeed);
                // The checksum is appended to the formatted line before it is turned into bytes
                // with the platform default charset.
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(message).getBytes());
            }
        });
    }
}
