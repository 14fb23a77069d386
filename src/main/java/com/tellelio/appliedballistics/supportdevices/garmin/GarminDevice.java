/*
 * Models a watch-type device that sends no settings, derives an integer unlock code from a
 * security string, and gives 750 as its unlock wait time. On connect it queues three serial
 * commands, :GI, :LL and :GK, each with a checksum appended by BluetoothLeService.
 */
package com.tellelio.appliedballistics.supportdevices.garmin;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;

import java.util.Map;

public class GarminDevice extends ABSupportedDevice {

    public GarminDevice(Integer id, String name, String code, String description) {
        super(id, name, code, description);
    }


    public GarminDevice(Integer id, String name, String code, String description, int idType) {
        super(id, name, code, description, idType);
    }

    public GarminDevice(Integer id, String name, String code, String description, int idType, deviceBrandList brand, GattAttributesBase attributes) {
        super(id, name, code, description, idType, brand, attributes);
    }

    public GarminDevice(Integer id, String name, String code,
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

        // Accumulates in int, so large totals wrap around silently.
        int magicVal = 0;

        byte[] sec_bytes = security.getBytes();

        for (int i = 0; i < security.length(); i++)
        {
            int val = sec_bytes[i];
            // Each step mixes in the byte value, the running total and (total mod 12) * 13, so the
            // result depends on character order. For "A" (byte 65) the step gives (65 + 0 + 0 + 2)
            // * 432 = 28944.
            magicVal += (val + magicVal + ((magicVal %12) * 13) + 2) * 432;
        }
        // Continuing the "A" example, 28944 * 3 = 86832, which is returned as is because it is not
        // negative.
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
    public void handleConnected(){
        // ask for first 3 cmds in sequential order
        BluetoothLeService.sendMessage(new BTEvent(":GI") {
            @Override
            public void run() {
                // The checksum is added to the command text before it goes out through
                // serialSendMessage.
                String message = BluetoothLeService.appendCheckSum(":GI");
                BluetoothLeService.mBluetoothLeService.serialSendMessage(message);
            }
        });

        // Queued right after :GI; the order of the sendMessage calls sets the order of the three
        // commands in the queue.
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
}
