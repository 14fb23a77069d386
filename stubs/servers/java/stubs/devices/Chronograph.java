/*
 * Stand-in for the chronograph (a BLE radar named "B-SEEKER ..." on the Nordic UART service
 * 6E400001, RX 6E400002 written by the app, TX 6E400003 notified to the app), played over
 * Robolectric's Bluetooth shadows. It answers the app's GATT connection with its service, sends
 * 'S' status frames and 'T' shot frames (eight big-endian uint16 slots, AES-128/ECB with the
 * all-zero key) and records every command the app writes to it ('J' power commands).
 */
package stubs.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class Chronograph {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID APP_WRITES = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID APP_READS = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    /** Every value the app wrote to the device, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private BluetoothGatt gatt;

    /** The characteristic the app writes: each value set on it is a command received. */
    private class CommandCharacteristic extends BluetoothGattCharacteristic {
        CommandCharacteristic() {
            super(APP_WRITES, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            commands.add(value.clone());
            return super.setValue(value);
        }
    }

    public Chronograph(String name, String address) {
        this.name = name;
        this.address = address;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(APP_READS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new CommandCharacteristic());
    }

    /** Powers on in range of the phone: the app's connectGatt to this address reaches it. */
    public BluetoothDevice powerOn() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(g -> {
            gatt = g;
            ShadowBluetoothGatt sg = shadowOf(g);
            sg.addDiscoverableService(service);
            sg.allowCharacteristicNotification(notify);
        });
        return device;
    }

    /** Accepts the app's pending GATT connection: connected, then services discovered. */
    public void acceptConnection() {
        if (gatt == null) throw new IllegalStateException("the app has not connected to " + name);
        shadowOf(gatt).notifyConnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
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

    private void notifyApp(byte[] frame) {
        if (!isConnected()) throw new IllegalStateException(name + " is not connected");
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }
}
