/*
 * Stand-in for the chronograph (a BLE radar named "B-SEEKER ..." on the Nordic UART service
 * 6E400001, RX 6E400002 written by the app, TX 6E400003 notified to the app), played over
 * Robolectric's Bluetooth shadows as a BleDevice: it advertises to the app's scans, accepts each
 * GATT connection the app opens to it (its first and its reconnections), sends 'S' status frames
 * and 'T' shot frames (eight big-endian uint16 slots, AES-128/ECB with the all-zero key) and
 * records every command the app writes to it ('J' power commands).
 */
package stubs.devices;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class Chronograph extends BleDevice {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID APP_WRITES = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID APP_READS = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /** Every value the app wrote to the device, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();

    public Chronograph(String name, String address) {
        super(name, address, SERVICE, APP_WRITES, APP_READS);
    }

    /** Powers on in range of the phone: the app's connectGatt to this address reaches it. */
    public BluetoothDevice powerOn() {
        shadowOf(manager().getAdapter()).setEnabled(true);
        return device();
    }

    /** The commands are binary values, not CR-ended frames: each write is one command. */
    @Override
    protected void heard(byte[] bytes) {
        commands.add(bytes.clone());
    }

    @Override
    protected void answer(String frame) {
    }

    /** 'S' frame: battery %, low-battery flag, state letter (N on, S sleep, C charging...), firmware. */
    public void sendStatus(int battery, boolean low, char state, int fwMajor, int fwMinor) {
        notifyApp(new byte[]{'S', (byte) battery, (byte) (low ? 1 : 0), (byte) state, (byte) fwMajor, (byte) fwMinor});
    }

    /**
     * 'T' frame with up to eight detections in m/s as the device counts them (uint16, the app adds
     * 0.762 and converts to ft/s); unused slots hold 0xFFFF.
     */
    public void sendShot(int... detections) throws Exception {
        if (detections.length > 8) throw new IllegalArgumentException("eight detections per frame");
        byte[] plain = new byte[16];
        for (int i = 0; i < 8; i++) {
            int v = i < detections.length ? detections[i] : 0xFFFF;
            plain[2 * i] = (byte) (v >> 8);
            plain[2 * i + 1] = (byte) v;
        }
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        byte[] body = aes.doFinal(plain);
        byte[] frame = new byte[17];
        frame[0] = 'T';
        System.arraycopy(body, 0, frame, 1, 16);
        notifyApp(frame);
    }

    /** The 'J' power commands received: {turn-off seconds, sleep seconds} each. */
    public List<int[]> powerCommands() {
        List<int[]> out = new ArrayList<>();
        for (byte[] c : commands) {
            if (c.length == 5 && c[0] == 'J') {
                out.add(new int[]{((c[1] & 0xFF) << 8) | (c[2] & 0xFF), ((c[3] & 0xFF) << 8) | (c[4] & 0xFF)});
            }
        }
        return out;
    }
}
