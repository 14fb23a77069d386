/*
 * Handles notifications from a Bluetooth LE velocity device, dispatching on the first character of
 * each value. 'S' builds a status object and walks the callback through save, power command and
 * notify. 'T' decrypts a 16-byte block into up to eight velocity readings, and 'F' marks the
 * device disconnected. enqueueOperation queues readings behind a debounce timer: 750 ms after the
 * last reading, one task drains the queue into a single shot, filters it by the callback's
 * velocity range, saves it to the current stage and broadcasts.
 */
package com.tellelio.appliedballistics.rxhandlers;

import android.content.Context;

import com.tellelio.appliedballistics.callbacks.SpeedtrackerCallback;
import com.tellelio.appliedballistics.speedtracker.models.STShot;
import com.tellelio.appliedballistics.speedtracker.models.STStage;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerState;
import com.tellelio.appliedballistics.speedtracker.models.SpeedtrackerStatus;
import com.telradex.common.Convert;
import com.telradex.common.Log;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.BluetoothRX;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SpeedTrackerRx extends BluetoothRX {

    Context context;
    SpeedtrackerCallback callback;
    private static final String TAG = "SpeedTrackerCardInsertionPointViewAdapter";
    /**
     * Per-instance buffer of readings waiting for the debounce task; it is filled in handleRX and
     * drained by the scheduled task on the scheduler's thread.
     */
    private ConcurrentQueue<Double> dtQueue;
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Static like the scheduler, so all instances share one pending timer; a reading enqueued by
     * any instance cancels a task that another instance scheduled.
     */
    private static ScheduledFuture<?> timer;

    public SpeedTrackerRx(Context context, SpeedtrackerCallback callback)
    {
        this.context = context;
        this.callback = callback;
        dtQueue = new ConcurrentQueue<>();
    }

    @Override
    public boolean handleRX(byte[] characteristicValue) {
        String dataGetString = new String(characteristicValue, StandardCharsets.UTF_8);

        Log.d("speedtracker", "received message " + dataGetString);

        // An empty value throws StringIndexOutOfBoundsException here.
        String cmd = dataGetString.substring(0,1);

        if (cmd.equalsIgnoreCase("S")) {
            BluetoothLeService.isSpeedtrackerConnected = true;
            BluetoothLeService.btConnected = true;

            // This indexes characters of the UTF-8 text, while the fields below index raw bytes.
            // The two agree only when bytes 0 to 3 are single-byte characters.
            String statusHex = dataGetString.substring(3,4);

            SpeedtrackerStatus newSpeedtrackerStatus = new SpeedtrackerStatus();

            newSpeedtrackerStatus.battery = characteristicValue[1];

            newSpeedtrackerStatus.lowBattery = characteristicValue[2] == 0x01;

            newSpeedtrackerStatus.status = new SpeedtrackerState(statusHex).getSpeedtrackerState();

            newSpeedtrackerStatus.FWMajor = characteristicValue[4];

            newSpeedtrackerStatus.FWMinor = characteristicValue[5];

            // The status is saved first, then the power command goes out, then listeners are
            // notified.
            callback.saveAfterConnection(newSpeedtrackerStatus);

            callback.sendPowerCommand();

            callback.notifySpeedtrackerStatus();
        } else if (cmd.equalsIgnoreCase("T")) {
            // Needs the command byte plus one full 16-byte AES block; shorter values are only
            // logged.
            if(characteristicValue.length >= 17) {
                Log.i("SpeedtrackerRx", "Received shot... begin parsing.");

                // the 16 bytes after the command byte are decrypted with an all-zero key
                byte[] key = new byte[16];
                byte[] dataBytes = new byte[16];
                System.arraycopy(characteristicValue, 1, dataBytes, 0, 16);

                try {
                    // With NoPadding, one 16-byte block decrypts to exactly 16 bytes, so indexes
                    // up to 15 below exist.
                    byte[] decryptedShots = decryptAES128ECB(dataBytes, key);
                    if(decryptedShots.length >= 2) {
                        byte[] test = new byte[2];
                        test[0] = decryptedShots[0];
                        test[1] = decryptedShots[1];
                        // Each reading is two decrypted bytes turned into an unsigned 16-bit
                        // number by Utilities.bytesToUint16. It is offset by 0.762 and converted
                        // from meters to feet. The first pair is always queued. Each later pair is
                        // queued only when its odd-indexed byte is 0 to 127 as a signed byte, so
                        // 0x80 or above there skips just that slot.
                        double shot1 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                        enqueueOperation(dtQueue, shot1);
                        if(decryptedShots[3] >= 0x00) {
                            test[0] = decryptedShots[2];
                            test[1] = decryptedShots[3];
                            double shot2 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot2);
                        }
                        if(decryptedShots[5] >= 0x00) {
                            test[0] = decryptedShots[4];
                            test[1] = decryptedShots[5];
                            double shot3 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot3);
                        }
                        if(decryptedShots[7] >= 0x00) {
                            test[0] = decryptedShots[6];
                            test[1] = decryptedShots[7];
                            double shot4 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot4);
                        }
                        if(decryptedShots[9] >= 0x00) {
                            test[0] = decryptedShots[8];
                            test[1] = decryptedShots[9];
                            double shot5 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot5);
                        }
                        if(decryptedShots[11] >= 0x00) {
                            test[0] = decryptedShots[10];
                            test[1] = decryptedShots[11];
                            double shot6 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot6);
                        }
                        if(decryptedShots[13] >= 0x00) {
                            test[0] = decryptedShots[12];
                            test[1] = decryptedShots[13];
                            double shot7 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot7);
                        }
                        if(decryptedShots[15] >= 0x00) {
                            test[0] = decryptedShots[14];
                            test[1] = decryptedShots[15];
                            double shot8 = Convert.meters2feet(Utilities.bytesToUint16(test) + 0.762);
                            enqueueOperation(dtQueue, shot8);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception is logged and handleRX still returns true.
                    Log.e("SpeedtrackerRx", ex);
                }
            } else {
                Log.d("speedtracker", String.format(Locale.US, "failed length check - " + "%d", characteristicValue.length));
            }
        } else if (cmd.equalsIgnoreCase("F")) {
            Log.v(TAG, "Received shutdown command...");
            BluetoothLeService.isSpeedtrackerConnected = false;
        }

        return true;
    }


    public byte[] decryptAES128ECB(byte[] encryptedData, byte[] key) throws Exception {
        // The key must be exactly 16 bytes. The data must be a whole number of 16-byte blocks or
        // doFinal throws, since NoPadding adds none; ECB decrypts each block on its own.
        if (key.length != 16) {
            throw new IllegalArgumentException("Key must be 16 bytes long for AES-128");
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(encryptedData);
    }

    private void enqueueOperation(ConcurrentQueue<Double> queue, Double dt) {
        // cancel(false) stops a task that hasn't started but lets a running one finish. Each
        // reading restarts the 750 ms wait, so readings at 0, 200 and 500 ms are all drained
        // together by one task at 1250 ms.
        if (timer != null) {
            timer.cancel(false);
        }
        queue.enqueue(dt);
        timer = scheduler.schedule(() -> {
            GunProfile gunProfile = callback.getProfile();
            STStage stage = gunProfile != null ? callback.getCurrentStage(gunProfile.guid) : null;
            if(gunProfile != null && stage != null) {
                // Drains the whole queue, keeping readings from getMinVelo to getMaxVelo
                // inclusive. With limits 1000 and 3000, readings 2800, 2810 and 450 give two
                // detections and stopDetectionIndex 1.
                Double nextValue = queue.dequeue();
                STShot shot = new STShot();
                while (nextValue != null) {
                    if (nextValue >= callback.getMinVelo() && nextValue <= callback.getMaxVelo()) {
                        shot.detections.add(nextValue);
                    }
                    nextValue = queue.dequeue();
                }
                if (shot.detections.size() > 0) {
                    // If no reading falls in range, nothing is saved but the broadcast below still
                    // goes out. Shot statistics are computed and the number assigned before
                    // addShot. The stage recomputes its statistics after the shot is added and
                    // before saveSTStage.
                    shot.stopDetectionIndex = shot.detections.size() - 1;
                    shot.updateStatistics(gunProfile);
                    shot.number = callback.getNextShotNumber(gunProfile.guid);
                    callback.addShot(shot, stage, gunProfile);
                    stage.updateStatistics();
                    callback.saveSTStage(gunProfile, stage);
                }
            }
            else {
                // Dequeue all items and discard them
                Double nextValue = queue.dequeue();
                while (nextValue != null) {
                    nextValue = queue.dequeue();
                }
            }
            Log.d("speedtracker", "sending broadcast from rx");
            // Runs on the scheduler thread whether or not a shot was saved.
            callback.broadcastMeasurement();
        }, 750, TimeUnit.MILLISECONDS);
    }
}
