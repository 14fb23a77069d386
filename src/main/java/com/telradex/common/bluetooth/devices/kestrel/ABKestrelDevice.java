/*
 * Adapts one Bluetooth LE device to the app's handler interface: it gives fixed capability
 * answers, sets things up on connect, and builds text commands that the shared static native codec
 * encodes and queues on BluetoothLeService as BTEvents. Most queued events check when they run
 * that the GATT handler is an ABKestrelRX. Its streaming, isDownloading and heartbeatPulses fields
 * are state shared between this class and the receive side. Streaming is a flag on that handler:
 * the start event sets it, and a 2-second recurring event re-sends the stream request while it
 * stays set. Bulk exchanges queue a stop first, and for profiles and targets a heartbeat and a
 * restart afterwards. Progress and completion go out as broadcast Intents on the stored Context.
 */
package com.telradex.common.bluetooth.devices.kestrel;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.telradex.common.Preferences;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.GattAttributesBase;
import com.telradex.common.bluetooth.devices.ABCharacteristicMatcher;
import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTRecurringEvent;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.GunProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ABKestrelDevice extends ABSupportedDevice implements ABDeviceHandler {
    /**
     * Shared by every instance; each outgoing command string goes through this codec's encode,
     * which also overwrites the codec's stored byte count.
     */
    public static ABKestrelHdlcJni jni = new ABKestrelHdlcJni();
    private Context context;

    public ABKestrelDevice(Context context, final Integer mDeviceId, final String name, final String adr, final String key) {
        // The 7 passed here is the same type code getType writes back; the attributes object owns
        // the ABKestrelRX receive handler that the methods below reach through gatt.GetHandler().
        super(mDeviceId, name, adr, key, 7, ABSupportedDevice.deviceBrandList.KESTREL, new ABKestrelAttributes(new ABKestrelRX(context)));
        this.context = context;
    }

    @Override
    public boolean useCustomPairing() {
        return true;
    }

    @Override
    public boolean isCompatible(BTDevice device, ScanResult res) {
        // Compatibility is decided only by ABCharacteristicMatcher against this fixed UUID, using
        // both the BTDevice and the scan result.
        return new ABCharacteristicMatcher(UUID.fromString("03290000-EAB4-DEA1-B24E-44EC023874DB")).matches(device, res);
    }

    @Override
    public int getMaxProfiles() {
        return 30;
    }

    @Override
    public GattAttributesBase getGattAttributes() {
        return gatt;
    }

    @Override
    public void pairDevice() {
        // Nothing is exchanged with the device here; pairing is reported to the app at once
        // through an ACTION_PAIRED broadcast, which fits useCustomPairing returning true.
        Intent pairingIntent = new Intent("ACTION_PAIRED");
        context.sendBroadcast(pairingIntent);
    }

    @Override
    public ABSupportedDevice getType() {
        // Resets the type code to 7 on each call before returning this same instance.
        deviceType = 7;
        return this;
    }

    @Override
    public boolean stayConnectedDuringPinProcess() {
        return true;
    }

    @Override
    public boolean hasSensors() {
        return true;
    }

    /**
     * Not used by the Kestrel.
     */
    @Override
    public int getUnlockCode(String key) {
        return -1;
    }

    @Override
    public int getUnlockWaitTime() {
        return 750;
    }

    @Override
    public boolean requiresPinCode() {
        return false;
    }

    /**
     * Reads the pending characteristics, gets the device model from the scan record and starts streaming.
     */
    @Override
    public void handleConnected() {
        // read the pending characteristics
        while (!ABKestrelAttributes.characteristicsToRead.isEmpty()) {
            // Characteristics are removed from the shared static list as they are read, so the
            // loop ends when the list is empty and a later call finds nothing left; the 200 ms
            // pause keeps one read at a time.
            BluetoothGattCharacteristic ch = ABKestrelAttributes.characteristicsToRead.remove(0);
            BluetoothLeService.mBluetoothLeService.readCharacteristic(ch);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                // An interrupt during the pause is rethrown unchecked, which ends handleConnected
                // before the model is read or streaming starts.
                throw new RuntimeException(e);
            }
        }


        // get the device type
        ScanResult res = BluetoothLeService.registry.getScanResult(BluetoothLeService.rangefinderName) ;
        if(res != null) {
            ScanRecord record = res.getScanRecord();
            if(record != null) {
                SparseArray<byte[]> bytes = record.getManufacturerSpecificData();
                if(bytes != null) {
                    for (int i=0; i< bytes.size(); i++)
                    {
                        int key = bytes.keyAt(i) ;
                        byte[] data = bytes.valueAt(i);
                        BluetoothRX rx = gatt.GetHandler();
                        if (rx instanceof ABKestrelRX) {
                            ((ABKestrelRX) rx).setModel(ABKestrelType.fromInt((int) data[0]));
                        }
                    }
                }
            }
        }

        // re-send the stream request periodically while streaming
        BluetoothLeService.registerRecurringEvent(new BTRecurringEvent("Stream", 2000) {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }
                if (((ABKestrelRX) rx).streaming) {
                    // Sent through the tagged sendMessage overload rather than the ack-waiting
                    // serial path the other commands use.
                    BluetoothLeService.sendMessage("Stream", jni.encode(":A+\r"));
                }
            }
        });

        // Queued after the recurring event is registered; the flag it sets is what lets the
        // 2-second re-send go out.
        sendStartStreaming();
    }

    @Override
    public void handleDisconnect() {
       // The parent's disconnect handling runs first, then :SS is sent waiting for an ack, and the
       // calling thread blocks a further 500 ms.
       super.handleDisconnect();
       BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":SS\r"));
       try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void sendSettings() {
        BluetoothLeService.mBluetoothLeService.sendRangefinderSettings();
    }

    @Override
    public boolean useAutoconnect() {
        return false;
    }

    public ABKestrelType type() {
        BluetoothRX rx = gatt.GetHandler();
        // Falls back to UNKNOWN whenever the GATT handler is not an ABKestrelRX.
        if (rx instanceof ABKestrelRX) {
            return ((ABKestrelRX)rx).model;
        }
        return ABKestrelType.UNKNOWN;
    }

    public void sendGK() {
        // Like the other send methods, this only queues a BTEvent; the command is encoded and
        // written when the service runs the event, not when this method returns.
        BluetoothLeService.sendMessage(new BTEvent(":GK") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":GK\r"));
            }
        });
    }

    public void sendAck() {
        BluetoothLeService.sendMessage(new BTEvent(":AK") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":AK\r"));
            }
        });
    }

    public boolean isStreaming() {
        BluetoothRX rx = gatt.GetHandler();
        if (rx instanceof ABKestrelRX) {
            return ((ABKestrelRX)rx).streaming;
        }
        return false;

    }

    public void sendStartStreaming() {
        BluetoothLeService.sendMessage(new BTEvent(":A+") {
            @Override
            public void run() {
                // The flag is set inside the queued event rather than at call time, so it takes
                // effect in queue order after any stop queued before it.
                BluetoothRX rx = gatt.GetHandler();
                if (rx instanceof ABKestrelRX) {
                    ((ABKestrelRX) rx).streaming = true;
                    BluetoothLeService.sendMessage("Stream", jni.encode(":A+\r"));
                }
            }
        });
    }

    public void sendStopStreaming() {
        BluetoothLeService.sendMessage(new BTEvent(":A-") {
            @Override
            public void run() {
                // The flag is cleared before the command is written, so the recurring stream event
                // stops re-sending from here; the command itself is sent even when the handler is
                // not an ABKestrelRX.
                BluetoothRX rx = gatt.GetHandler();
                if (rx instanceof ABKestrelRX) {
                    ((ABKestrelRX)rx).streaming = false;
                }
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":A-\r"));
            }
        });
    }

    public void sendHeartbeat() {
        BluetoothLeService.sendMessage(new BTEvent(":AQ") {
            @Override
            public void run() {
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":AQ\r"));
            }
        });
    }

    public void startDownload() {
        BluetoothRX rx = gatt.GetHandler();
        if (rx instanceof ABKestrelRX) {
            ((ABKestrelRX)rx).isDownloading = true;
        }

        // Ticks every 500 ms and raises heartbeatPulses. From the sixth tick (about 3 s), with
        // streaming off, it queues a heartbeat on each tick. From the tenth tick (about 5 s), it
        // broadcasts ACTION_BATTERY_PULL_REQUIRED on each tick.
        BluetoothLeService.registerRecurringEvent(new BTRecurringEvent("Heartbeat", 500) {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (rx instanceof ABKestrelRX) {
                    ABKestrelRX kestrelRx = (ABKestrelRX) rx;
                    kestrelRx.heartbeatPulses++;
                    if (!kestrelRx.streaming && kestrelRx.heartbeatPulses >= 6) {
                        ((ABKestrelDevice)BluetoothLeService.activeDevice).sendHeartbeat();
                    }

                    if (kestrelRx.heartbeatPulses >= 10) {  // 5 seconds
                        Intent pairingIntent = new Intent("ACTION_BATTERY_PULL_REQUIRED");
                        ABKestrelDevice.this.context.sendBroadcast(pairingIntent);

                    }
                }
            }
        });
        // The stop clears the flag that the heartbeat event tests, so heartbeats can begin once
        // six ticks have passed; :AD is queued behind the stop.
        sendStopStreaming();
        sendAD();
    }

    public void sendGN() {
        BluetoothLeService.sendMessage(new BTEvent(":GN") {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":GN\r"));
            }
        });
    }

    public void sendAD() {
        BluetoothLeService.sendMessage(new BTEvent(":AD") {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":AD\r"));
            }
        });
    }

    public void sendRange(double rng) {
            BluetoothLeService.sendMessage(new BTEvent(":AR") {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }
                // For example, rng 523.46 formats as :AR,523.5 before the checksum is appended;
                // Locale.US keeps the decimal separator a dot.
                String message = String.format(Locale.US, ":AR,%.1f", rng);
                message = BluetoothLeService.appendCheckSum(message);
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(message));
            }
        });
    }

    /**
     * Queue order: stop streaming, optional reset (:AG,00), the SYNC batch, heartbeat, start
     * streaming again.
     */
    public void sendProfiles(List<GunProfile> pros, boolean reset){

        sendStopStreaming();
        if (reset) {
            BluetoothLeService.sendMessage(new BTEvent(":AG") {
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(":AG,00\r"));
                }
            });
        }
        BluetoothLeService.sendMessage(new BTEvent("SYNC") {
            @Override
            public void run() {
                List<String> tmp;
                double progress = 0;
                // Each profile yields seven commands from getSyncCommands and the total adds 2, so
                // with 3 profiles total is 23 and the last KESTREL_SENT_COMMAND percent is 21/23,
                // about 0.91, before KESTREL_DONE_SENDING follows.
                double total = (7 * pros.size()) + 2;
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }

                for(int i = 0; i < pros.size(); i++)
                {
                    // Device slots are numbered from 1, so the first profile in the list goes to
                    // slot 01.
                    tmp = getSyncCommands(pros.get(i), i+1);
                    for(String msg : tmp) {
                        // Each command waits for its ack before its progress broadcast and the
                        // next command, so the whole batch runs inside this one queued event.
                        BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(msg));
                        progress += 1;
                        Intent sentIntent = new Intent("KESTREL_SENT_COMMAND");
                        sentIntent.putExtra("percent", progress/total);
                        context.sendBroadcast(sentIntent);
                    }

                }
                Intent doneSendingIntent = new Intent("KESTREL_DONE_SENDING");
                context.sendBroadcast(doneSendingIntent);
            }

        });
        // The heartbeat and restart are queued behind SYNC, so they run only after the whole batch
        // has been sent.
        sendHeartbeat();
        sendStartStreaming();
    }

    /**
     * Always returns seven commands in fixed order: slot select, cleaned name, then five
     * checksummed commands; index 3 gives :AU,03 first. Only the first two carry their own
     * carriage return, while the rest go through appendCheckSum.
     */
    List<String> getSyncCommands(GunProfile pro, int index) {
        ArrayList<String> tmp = new ArrayList<>();

        tmp.add(String.format(Locale.US, ":AU,%02d\r", index));
        tmp.add(":AN," + Utilities.cleanProfileName(pro.pro) + "\r");
        tmp.add(BluetoothLeService.appendCheckSum(pro.buildKestrelProfileCommand()));
        tmp.add(BluetoothLeService.appendCheckSum(pro.buildMuzzleVelocityTempTableCommand()));
        tmp.add(BluetoothLeService.appendCheckSum(pro.buildCustomCurveMachCommand()));
        tmp.add(BluetoothLeService.appendCheckSum(pro.buildCustomCurveDragCommand()));
        tmp.add(BluetoothLeService.appendCheckSum(":AS"));

        return tmp;
    }

    public void sendWezParameters(final double[] params){
        BluetoothLeService.sendMessage(new BTEvent(":WE") {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }
                // A circle sends its radius in this field. Every other type sends the width.
                double targetSize = Preferences.wez_width;
                if (Preferences.target_type == Preferences.TARGET_CIRCLE) {
                    targetSize = Preferences.wez_radius;
                }
                // params must hold at least 11 values. They are sent out of index order (0, 5, 6,
                // 7, 1, 2, 9, 8, 10, 3, 4) after a leading constant 2, followed by the target
                // type, the chosen size and wez_height.
                String command = String.format(Locale.US, ":WE,%d,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%.2f,%.2f\r",
                        2, params[0], params[5], params[6], params[7], params[1], params[2],
                        params[9], params[8], params[10], params[3], params[4],
                        Preferences.target_type , targetSize, Preferences.wez_height);

                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(command));
            }
        });
    }

    public void sendTargetToWatch(final GPSTarget target, final int index, final Environment env) {
        BluetoothLeService.sendMessage(new BTEvent(":TD") {
            @Override
            public void run() {
                // For a manual target the caller's Environment object is changed in place: its
                // azimuth, inclination and wind fields are overwritten with the target's own
                // before formatting.
                if (target.isManual) {
                    env.azimuth = target.environment.azimuth;
                    env.inclination = target.environment.inclination;
                    env.windspeed = target.environment.windspeed;
                    env.windspeed2 = target.environment.windspeed2;
                    env.winddirection = target.environment.winddirection;
                }
                // The source speed is rounded to a whole number and the latitude keeps three
                // decimals; the checksum is appended to the whole formatted string afterwards.
                String command = String.format(Locale.US, ":TD,%d,%.1f,%.2f,%.1f,%.3f,%.1f,%.0f,%.2f,%.2f",
                        index,
                        target.solution.range,
                        env.azimuth,
                        env.inclination,
                        env.latitude,
                        target.sourceSpeed,
                        env.winddirection,
                        env.windspeed,
                        env.windspeed2
                );
                command = BluetoothLeService.appendCheckSum(command);
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(command));
            }
        });
    }

    public void getTargets() {
        sendStopStreaming();
        BluetoothLeService.sendMessage(new BTEvent("SYNC_TARGETS") {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }
                // The static remote_targets list is replaced with a new empty one before the ten
                // requests go out.
                ABKestrelRX.remote_targets = new ArrayList<>();
                // Slots 0 through 9 are requested one by one, each waiting for its ack and then
                // 1200 ms, so the batch takes at least 12 s; TARGET_SYNC_COMPLETE is broadcast
                // only after slot 9.
                for(int i = 0; i < 10; i++) {
                    String command = String.format(Locale.US, ":TG,%d\r", i);
                    BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(BluetoothLeService.appendCheckSum(command)));
                    Utilities.sleep(1200L);
                    if(i == 9) {
                        Intent sentIntent = new Intent("TARGET_SYNC_COMPLETE");
                        context.sendBroadcast(sentIntent);
                    }
                }
            }
        });
        sendHeartbeat();
        sendStartStreaming();
    }

    public void sendEnvironment(final Environment env, final boolean tempOverride, final boolean pressureOverride, final boolean humidityOverride) {
        BluetoothLeService.sendMessage(new BTEvent(":AE") {
            @Override
            public void run() {
                BluetoothRX rx = gatt.GetHandler();
                if (!(rx instanceof ABKestrelRX)) {
                    return;
                }

                // new Locale("en") keeps a dot as the decimal separator; each override flag goes
                // out as 1 or 0, so tempOverride alone ends the command with ,1,0,0.
                String command = String.format(new Locale("en"), ":AE,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d",
                        env.temperature,
                        env.pressure,
                        env.humidity,
                        env.windspeed,
                        env.windspeed2,
                        env.winddirection,
                        tempOverride ? 1 : 0,
                        pressureOverride ? 1 : 0,
                        humidityOverride ? 1 : 0
                );
                DeviceData.ack_received = false;
                command = BluetoothLeService.appendCheckSum(command);
                BluetoothLeService.mBluetoothLeService.serialSendMessageWithWaitForAck(jni.encode(command));
            }
        });
    }
}
