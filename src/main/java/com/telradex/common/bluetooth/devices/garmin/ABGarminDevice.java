/*
 * Describes one supported device type to the Bluetooth service: how to recognise it in a scan,
 * which GATT attributes and receiver to use, how to pair, and what to send once connected.
 * isCompatible checks a scan against one fixed UUID, and handleConnected then queues three
 * checksummed text commands through BluetoothLeService. There are two sending paths. One passes
 * text with appendCheckSum to serialSendMessage; the other, in sendGK and sendAck, sends bytes
 * from the shared jni encoder with serialSendMessageWithWaitForAck. getUnlockCode derives a number
 * from a secret string, and getSyncCommands builds the ordered commands that write a gun profile.
 */
package com.telradex.common.bluetooth.devices.garmin;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.bluetooth.devices.ABCharacteristicMatcher;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelAttributes;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelHdlcJni;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelRX;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GunProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ABGarminDevice extends ABSupportedDevice implements ABDeviceHandler {
    private Context context;

    /**
     * Static, so every device object that calls sendGK or sendAck shares one encoder instance.
     */
    public static ABKestrelHdlcJni jni = new ABKestrelHdlcJni();

    public ABGarminDevice(Context context, Integer id, String name, String addressRegex, String secretHex)
    {
        // Device type 7 matches the value getType writes. The attributes and receiver come from
        // the imported classes, not from the attributes class in this package.
        super(id, name, addressRegex, secretHex, 7,
                deviceBrandList.KESTREL, new ABKestrelAttributes(new ABKestrelRX(context)));

        this.context = context;

    }

    @Override
    public boolean isCompatible(BTDevice device, ScanResult result) {
        return new ABCharacteristicMatcher(UUID.fromString("03290000-EAB4-DEA1-B24E-44EC023874DB")).matches(device, result);
    }

    @Override
    public GattAttributesBase getGattAttributes()
    {
        return gatt;
    }

    @Override
    public void pairDevice() {
        // Only sends a broadcast; useCustomPairing returns true, and this method does no bonding
        // of its own.
        Intent intent = new Intent("ACTION_PAIRED");
        context.sendBroadcast(intent);
    }

    @Override
    public ABSupportedDevice getType() {
        // Writes deviceType = 7 again on every call and returns this object itself.
        deviceType = 7;
        return this;
    }

    @Override
    public void handleConnected() {
        // Queued in the order :GI, :LL, :GK. Each command is built when its event runs and is sent
        // with a checksum appended.
        BluetoothLeService.sendMessage(new BTEvent(":GI") {
            @Override
            public void run() {
                String command = ":GI";
                String commandWithCheckSum = BluetoothLeService.appendCheckSum(command);
                BluetoothLeService.mBluetoothLeService.serialSendMessage(commandWithCheckSum);
            }
        });
        BluetoothLeService.sendMessage(new BTEvent(":LL") {
            @Override
            public void run() {
                String command = ":LL";
                String commandWithCheckSum = BluetoothLeService.appendCheckSum(command);
                BluetoothLeService.mBluetoothLeService.serialSendMessage(commandWithCheckSum);
            }
        });
        BluetoothLeService.sendMessage(new BTEvent(":GK") {
            @Override
            public void run() {
                String command = ":GK";
                String commandWithCheckSum = BluetoothLeService.appendCheckSum(command);
                BluetoothLeService.mBluetoothLeService.serialSendMessage(commandWithCheckSum);
            }
        });
    }

    @Override
    public void handleDisconnect() {
        super.handleDisconnect();
    }

    @Override
    public void sendSettings() {
        // Delegates entirely to the service; nothing device-specific is built here.
        BluetoothLeService.mBluetoothLeService.sendRangefinderSettings();
    }

    @Override
    public int getUnlockCode(String secret)
    {
        byte[] cmdArray = secret.getBytes();
        int seader = 0;
        for(int i = 0; i <  secret.length(); i++) {
            // Each step multiplies by 432 in int arithmetic, so longer secrets wrap silently. Once
            // seader is negative, seader % 12 is negative too, because Java's remainder keeps the
            // sign of the dividend. For the one-character secret "A" (byte 65), seader = (65 + 0 +
            // 0 + 2) * 432 = 28944, and the method returns 28944 * 3 = 86832. A negative product
            // is negated before it is returned.
            seader += (cmdArray[i]+seader+ ((seader % 12) * 13) + 2) * 432;
        }
        int seader2 = seader*3;
        seader2 = seader2 < 0 ? seader2 * -1 : seader2;
        return seader2;

    }

    @Override
    public boolean useCustomPairing() {
        return true;
    }

    public void sendProfiles(List<GunProfile> profiles, boolean abort)
    {
//nothing
    }

    @Override
    public boolean useAutoconnect()
    {
        return false;
    }

    @Override
    public boolean requiresPinCode()
    {
        return false;
    }

    @Override
    public boolean stayConnectedDuringPinProcess()
    {
        return true;
    }

    public void sendGK() {
        BluetoothLeService.sendMessage(new BTEvent(":GK") {
            @Override
            public void run() {
                String cmd = ":GK\r";
                // Unlike handleConnected, no checksum is appended: the CR-terminated text goes
                // through jni.encode and is sent as bytes with serialSendMessageWithWaitForAck.
                byte[] bytes = jni.encode(cmd);
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(bytes);
            }
        });
    }

    public void sendAck() {
        BluetoothLeService.sendMessage(new BTEvent(":AK") {
            @Override
            public void run() {
                String cmd = ":AK\r";
                byte[] bytes = jni.encode(cmd);
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(bytes);
            }
        });
    }

    /**
     * Returns the commands in send order, ending with ":AS". The first two carry their own CR and
     * no checksum; display mode 3 and profile name "308" give ":AU,03\r" and ":AN,308\r". The four
     * profile commands come from the GunProfile builders, and each gets appendCheckSum, as does
     * the final ":AS".
     */
    List<String> getSyncCommands(GunProfile profile, int curDisplayMode)
    {
        List<String> commands = new ArrayList<String>();

        commands.add(String.format(Locale.US, ":AU,%02d\r",
                curDisplayMode));
        String command = ":AN," + profile.pro + "\r";
        commands.add(command);



        command = BluetoothLeService.appendCheckSum(profile.buildKestrelProfileCommand());
        commands.add(command);

        command = BluetoothLeService.appendCheckSum(profile.buildMuzzleVelocityTempTableCommand());
        commands.add(command);

        command = BluetoothLeService.appendCheckSum(profile.buildCustomCurveMachCommand());
        commands.add(command);

        command = BluetoothLeService.appendCheckSum(profile.buildCustomCurveDragCommand());
        commands.add(command);

        command = BluetoothLeService.appendCheckSum(":AS");
        commands.add(command);

        return commands;

    }

    @Override
    public int getUnlockWaitTime()
    {
        return 750;
    }

}
