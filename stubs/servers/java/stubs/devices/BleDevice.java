/*
 * Stand-in for a Bluetooth LE device (test side): plays the device over Robolectric's Bluetooth
 * shadows. It advertises its name and service to the app's running scans, serves one GATT service
 * with a write characteristic (what the app writes) and a notify characteristic (what it answers),
 * cuts the app's writes into CR-ended frames and hands each frame to the family's answer(). The
 * families on the serial service share here its UUIDs, their unlock code's formula (each with its
 * model's coefficients) and the first checks of a frame (checksum, unlock).
 */
package stubs.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BleDevice {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    final UUID serviceUuid;
    final UUID writeUuid;
    final UUID notifyUuid;

    /** Every frame the app wrote to the device, in order, without the CR. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private volatile boolean cacheOnly;
    /** The unlock code's coefficients of a family on the serial service, or null. */
    private int[] unlock;
    /** True once the device took the app's unlock code (:DU). */
    public volatile boolean unlocked;

    protected BleDevice(String name, String address, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        this.name = name;
        this.address = address;
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
    }

    /** A device on the serial service (the app writes fff1, the device notifies fff2) with its unlock code's coefficients. */
    protected BleDevice(String name, String address, int... unlock) {
        this(name, address, UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
        this.unlock = unlock;
    }

    /** The family's answer to one complete frame the app wrote. */
    protected abstract void answer(String frame);

    static BluetoothManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    }

    /** The device as the app's adapter knows it (the adapter keeps one object per address). */
    public BluetoothDevice device() {
        BluetoothDevice device = manager().getAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
        return device;
    }

    /** Bonds the device with the phone: the adapter lists it among its bonded devices (beside any already bonded). */
    public void bond() {
        ShadowBluetoothAdapter adapter = Shadow.extract(manager().getAdapter());
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(manager().getAdapter().getBondedDevices());
        bonded.add(device());
        adapter.setBondedDevices(bonded);
    }

    /** One advertisement, heard by every scan the app is running. */
    public void advertise() {
        BluetoothAdapter adapter = manager().getAdapter();
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisement()), -52, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the complete 128-bit service list, the complete local name and any manufacturer data. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        UUID advertised = advertisedService();
        byte[] maker = manufacturerData();
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(advertised.getLeastSignificantBits()).putLong(advertised.getMostSignificantBits());
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length + (maker == null ? 0 : 2 + maker.length));
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07).put(uuid.array());
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        if (maker != null) record.put((byte) (maker.length + 1)).put((byte) 0xFF).put(maker);
        return record.array();
    }

    /** The service the device advertises (by default the one it serves its link on). */
    protected UUID advertisedService() {
        return serviceUuid;
    }

    /** Manufacturer data to advertise: the 2-byte company id (little-endian) then the data, or null for none. */
    protected byte[] manufacturerData() {
        return null;
    }

    /** Further services the device serves beside its link service (device information and the like). */
    protected List<BluetoothGattService> extraServices() {
        return new ArrayList<>();
    }

    /** The app opened a GATT connection: serve the service and report the link once connectGatt has returned. */
    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        for (BluetoothGattService extra : extraServices()) shadow.addDiscoverableService(extra);
        // The phone's stack accepts turning on the notify characteristic's notifications.
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // The phone's GATT cache already knows the device's service (as for a device seen before),
        // so writes that the app queues before its own discovery find it.
        cacheOnly = true;
        gatt.discoverServices();
        cacheOnly = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothManager link = Shadow.extract(manager());
            link.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
            shadow.notifyConnection(address);
        });
    }

    /** Sends one notification to the app. */
    protected void notifyApp(byte[] bytes) {
        notify.setValue(bytes);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** Sends one text frame: the text, a comma, the two-digit checksum the app checks, then CR. */
    protected void send(String text) {
        notifyApp((text + "," + checksum(text) + "\r").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The two-digit checksum of a frame's text. */
    static String checksum(String text) {
        int chk = 0;
        for (int i = 0; i < text.length(); i++) chk ^= text.charAt(i);
        chk ^= 0x0D;
        chk ^= 0xAB;
        return String.format(Locale.US, "%02X", chk);
    }

    /** True when the frame ends with the checksum that its text gives. */
    static boolean checksumOk(String frame) {
        int comma = frame.lastIndexOf(',');
        return comma >= 0 && checksum(frame.substring(0, comma)).equals(frame.substring(comma + 1));
    }

    /**
     * The device's own unlock code for its name, with its model's coefficients c: for each byte b,
     * code += (b + code + code % c[0] * c[1] + c[2]) * c[3]; then code *= c[4], made positive.
     */
    int unlockCode() {
        int[] c = unlock;
        int code = 0;
        for (byte b : name.getBytes()) code += (b + code + code % c[0] * c[1] + c[2]) * c[3];
        code *= c[4];
        return code < 0 ? -code : code;
    }

    /** Takes the code of an unlock frame (:DU): unlocked when it is the device's own. */
    void unlock(String[] f) {
        unlocked = f.length > 0 && Integer.parseInt(f[0]) == unlockCode();
    }

    /**
     * The first checks of a frame on the serial service: a frame whose checksum fails is refused
     * (:NA); an unlock (:DU) is taken and acknowledged (:AK) or refused; any other frame is refused
     * until the device is unlocked. True when the frame is left to the family to answer.
     */
    protected boolean checkedAndUnlocked(String frame) {
        if (!checksumOk(frame)) {
            notifyApp(":NA\r".getBytes());
            return false;
        }
        if (frame.split(",")[0].equals(":DU")) {
            unlock(fields(frame));
            notifyApp((unlocked ? ":AK\r" : ":NA\r").getBytes());
            return false;
        }
        if (!unlocked) {
            notifyApp(":NA\r".getBytes());
            return false;
        }
        return true;
    }

    /** The fields of a frame between its command and its checksum. */
    static String[] fields(String frame) {
        String[] parts = frame.split(",");
        String[] out = new String[Math.max(0, parts.length - 2)];
        System.arraycopy(parts, 1, out, 0, out.length);
        return out;
    }

    /** The bytes the app wrote, as the device hears them. */
    protected void heard(byte[] bytes) {
        for (byte b : bytes) {
            if (b == '\r') {
                String frame = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1).trim();
                pending.reset();
                if (!frame.isEmpty()) {
                    received.add(frame);
                    answer(frame);
                }
            } else {
                pending.write(b);
            }
        }
    }

    /** The last frame received with this command, or null. */
    public String last(String command) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).startsWith(command + ",") || received.get(i).equals(command)) return received.get(i);
        }
        return null;
    }

    /** Between the app's callback and the shadow: the device hears each write before the app sees it done. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!cacheOnly) app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(writeUuid)) heard(characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
