/*
 * Models a Bluetooth LE device whose power behaviour is set by a five-byte command.
 * handleConnected queues a delayed event that calls sendPowerCommand on ABMobile.cb, then sets the
 * static BluetoothLeService.isSpeedtrackerConnected flag. The sendSpeedtrackerPower overloads
 * build the byte 'J' followed by a 16-bit turn-off value and a 16-bit sleep value, and write it to
 * the RT characteristic of SpeedtrackerGattAttributes. sendSpeedtrackerPowerOff sends the same
 * command with all four value bytes zero and clears the flag.
 */
package com.tellelio.appliedballistics.supportdevices;

import com.tellelio.appliedballistics.ABMobile;
import com.tellelio.appliedballistics.callbacks.SpeedtrackerCallback;
import com.tellelio.appliedballistics.speedtracker.SpeedtrackerGattAttributes;
import com.telradex.common.PreferencesManager;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;

import java.util.Locale;
import java.util.Map;

public class SpeedTrackerDevice extends ABSupportedDevice {
    SpeedtrackerCallback callback;
    /**
     * Sleep value used by the overloads that take no sleep argument.
     */
    private final int st_sleep = 10;
    /**
     * Starts at 180 and is overwritten from the SAVED_POWER_OFF preference, with 180 as its
     * default, each time the no-argument sendSpeedtrackerPower runs.
     */
    private int st_power_down = 180;

    public SpeedTrackerDevice(Integer id, String name, String code, String description) {
        super(id, name, code, description);
    }


    public SpeedTrackerDevice(Integer id, String name, String code, String description, int idType) {
        super(id, name, code, description, idType);
    }

    public SpeedTrackerDevice(Integer id, String name, String code, String description, int idType, deviceBrandList brand, GattAttributesBase attributes) {
        super(id, name, code, description, idType, brand, attributes);
    }

    public SpeedTrackerDevice(Integer id, String name, String code,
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
    public void handleConnected(){
        // call the send power settings cmd after a short delay
        BluetoothLeService.sendMessage(new BTEvent("Initial Connection") {
            @Override
            public void run() {
                ABMobile.cb.sendPowerCommand();
            }
        },100);

        // The flag is set as soon as the event is queued, not when it runs.
        BluetoothLeService.isSpeedtrackerConnected=true;
    }

    public void sendMagnitudeCommand(int value) {
        //This does not apply to speedtracker so doing nothing here
    }

    //sends the saved power off setting to the speedtracker
    public void sendSpeedtrackerPower() {
        //we can use the SAVED_POWER_OFF setting to recall it
        st_power_down = PreferencesManager.getInstance().getInt("SAVED_POWER_OFF",180);
        sendSpeedtrackerPower(st_power_down,st_sleep);
    }

    public void sendSpeedtrackerPower(int turnoff) {
        sendSpeedtrackerPower(turnoff,st_sleep);
    }

    public void sendSpeedtrackerPower(int turnoff, int sleep) {
        // Byte 0 is 'J', bytes 1 and 2 hold turnoff, and bytes 3 and 4 hold sleep. Each value is
        // split by Utilities.uint16ToBytes, so the byte order is whatever that helper returns.
        byte[] cmd = new byte[5];

        cmd[0] = 'J';

        byte[] result = Utilities.uint16ToBytes(turnoff);

        cmd[1] = result[0];
        cmd[2] = result[1];

        result = Utilities.uint16ToBytes(sleep);

        cmd[3] = result[0];
        cmd[4] = result[1];

        String.format(Locale.US, "SpeedTracker", "Sending power command...");
        // A new attributes object is made just to look up the RT UUID. The write goes through the
        // shared static service instance.
        GattAttributesBase ganAttributes = new SpeedtrackerGattAttributes();
        BluetoothLeService.mBluetoothLeService.writeBleCharacteristic(cmd, ganAttributes.GetRTUUID());

    }

    public void sendSpeedtrackerPowerOff() {
        // Writes only while the flag is true, and clears the flag before writing, so a second call
        // in a row sends nothing.
        if(BluetoothLeService.isSpeedtrackerConnected) {
            BluetoothLeService.isSpeedtrackerConnected = false;

            byte[] cmd = new byte[5];

            cmd[0] = 'J';

            cmd[1] = 0;
            cmd[2] = 0;
            cmd[3] = 0;
            cmd[4] = 0;


            String.format(Locale.US, "SpeedTracker", "Sending power off command...");
            GattAttributesBase ganAttributes = new SpeedtrackerGattAttributes();
            BluetoothLeService.mBluetoothLeService.writeBleCharacteristic(cmd, ganAttributes.GetRTUUID());
        }


        // Leaves the flag false on both paths, including when no command was sent.
        BluetoothLeService.isSpeedtrackerConnected = false;

    }
}
