package com.telradex.common.bluetooth;

import com.telradex.common.model.BTEvent;

import java.util.Locale;

/**
 * Profile-sync and environment commands sent through one BluetoothLeService. The gun-count and
 * profile commands write at once and wait for the device's acknowledgement, so they are meant to
 * run inside a queued BTEvent on the BLE thread; sendLatitude queues its own event.
 */
public class BTServiceCommands {

    private final BluetoothLeService service;

    public BTServiceCommands(BluetoothLeService service) {
        this.service = service;
    }

    /**
     * Queues ":AL,<latitude>" (two decimals, checksummed).
     */
    public void sendLatitude(final double latitude) {
        BluetoothLeService.sendMessage(new BTEvent(":AL") {
            @Override
            public void run() {
                service.sendLatitude(latitude);
            }
        });
    }

    public void sendNumberOfGunsCommand(int numberOfGuns, boolean garmin) {
        sendNumberOfGunsCommand(numberOfGuns, garmin, false);
    }

    /**
     * Tells the device how many profiles follow: ":AG,NN" with the count in two digits. Garmin
     * devices take the frame ending in CR without a checksum, as their slot and name lines are
     * sent; every other device gets it checksummed. With lrf5k the device's stored profiles are
     * cleared first with ":AG,00".
     */
    public void sendNumberOfGunsCommand(int numberOfGuns, boolean garmin, boolean lrf5k) {
        if (lrf5k) {
            service.serialSendMessageWithWaitForAck(BluetoothLeService.appendCheckSum(":AG,00").getBytes());
        }

        String command = String.format(Locale.US, ":AG,%02d", numberOfGuns);
        if (garmin) {
            command = command + "\r";
        } else {
            command = BluetoothLeService.appendCheckSum(command);
        }

        service.serialSendMessageWithWaitForAck(command.getBytes());
    }

    /**
     * Sends one ready-made line of GunProfile.generateDeviceSyncCommands and waits for the ack.
     */
    public void sendProfileCommand(String command) {
        service.serialSendMessageWithWaitForAck(command.getBytes());
    }
}
