/*
 * Stand-in for a Kestrel weather meter (test side). It advertises the Kestrel service with its model
 * code as manufacturer data, serves the serial service (the app writes to TX, the meter indicates on
 * RX), device information (model, firmware, hardware) and its Bluetooth version. Both ways every
 * frame is in the framing of the stand-in library (stubs/native/abkestrel_hdlc_jni.c): 0x7E, the
 * payload with 0x7E/0x7D escaped as 0x7D (b ^ 0x20), its CRC-16/CCITT (big-endian, escaped the same
 * way), 0x7E. It acknowledges (:AK) the commands it takes and refuses (:NA) the others: a stream
 * request (:A+) starts the stream of wind and weather (:AB and :A3 frames), sent at once and on each
 * new reading until a stop (:A-); it keeps the range it is sent (:AR) and answers heartbeats (:AQ).
 */
package stubs.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class KestrelMeter extends BleDevice {
    public static final UUID KESTREL_SERVICE = UUID.fromString("03290000-EAB4-DEA1-B24E-44EC023874DB");
    public static final UUID BLUETOOTH_VERSION = UUID.fromString("03290200-EAB4-DEA1-B24E-44EC023874DB");
    public static final UUID SERIAL_SERVICE = UUID.fromString("85920000-0338-4B83-AE4A-AC1D217ADB03");
    public static final UUID RX = UUID.fromString("85920100-0338-4B83-AE4A-AC1D217ADB03");
    public static final UUID TX = UUID.fromString("85920200-0338-4B83-AE4A-AC1D217ADB03");
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID MODEL = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static final UUID FIRMWARE = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static final UUID HARDWARE = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    static final int FLAG = 0x7E;
    static final int ESC = 0x7D;
    /** The largest indication the meter sends (the default ATT payload). */
    static final int PACKET = 20;

    /** The model code the meter advertises. */
    public final int model;
    public final String firmware;
    public volatile boolean streaming;

    // What the meter measures: wind at the meter and downrange, its direction, and the weather.
    private double windSpeed1;
    private double windSpeed2;
    private double windDirection;
    private double temperature = 59.0;
    private double pressure = 29.92;
    private double humidity = 50.0;
    private double latitude = 40.0;
    private String profile = "RIFLE1";
    /** The range the app last sent (:AR). */
    public volatile double range;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean escaped;

    public KestrelMeter(String name, String address, int model, String firmware) {
        super(name, address, SERIAL_SERVICE, TX, RX);
        this.model = model;
        this.firmware = firmware;
    }

    @Override
    protected UUID advertisedService() {
        return KESTREL_SERVICE;
    }

    /** A company id of 0xFFFF (none), then the model code. */
    @Override
    protected byte[] manufacturerData() {
        return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) model};
    }

    @Override
    protected List<BluetoothGattService> extraServices() {
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(MODEL, "5700"));
        info.addCharacteristic(readable(FIRMWARE, firmware));
        info.addCharacteristic(readable(HARDWARE, "C"));
        BluetoothGattService kestrel = new BluetoothGattService(KESTREL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        kestrel.addCharacteristic(readable(BLUETOOTH_VERSION, "2.1"));
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(info);
        services.add(kestrel);
        return services;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value.getBytes(StandardCharsets.US_ASCII));
        return characteristic;
    }

    /** The app's writes, unframed: each frame whose CRC checks is one command. */
    @Override
    protected void heard(byte[] bytes) {
        for (byte b : bytes) {
            int v = b & 0xFF;
            if (v == FLAG) {
                byte[] payload = frame.toByteArray();
                frame.reset();
                escaped = false;
                if (payload.length < 2) continue;
                int crc = ((payload[payload.length - 2] & 0xFF) << 8) | (payload[payload.length - 1] & 0xFF);
                if (crc != crc16(payload, payload.length - 2)) continue;
                String command = new String(payload, 0, payload.length - 2, StandardCharsets.ISO_8859_1).trim();
                if (command.isEmpty()) continue;
                received.add(command);
                answer(command);
            } else if (v == ESC) {
                escaped = true;
            } else {
                frame.write(escaped ? v ^ 0x20 : v);
                escaped = false;
            }
        }
    }

    @Override
    protected void answer(String command) {
        String name = command.split(",")[0];
        // A command with fields carries the app's checksum.
        if (command.contains(",") && !checksumOk(command)) {
            reply(":NA");
            return;
        }
        switch (name) {
            case ":A+":
                streaming = true;
                reply(":AK");
                readings();
                break;
            case ":A-":
                streaming = false;
                reply(":AK");
                break;
            case ":AR":
                range = Double.parseDouble(fields(command)[0]);
                reply(":AK");
                break;
            case ":AQ":
            case ":SS":
                reply(":AK");
                break;
            case ":AK":
                break;
            default:
                reply(":NA");
                break;
        }
    }

    /** A new wind reading: speed at the meter and downrange, and direction in degrees. */
    public void wind(double speed1, double speed2, double direction) {
        synchronized (this) {
            windSpeed1 = speed1;
            windSpeed2 = speed2;
            windDirection = direction;
            if (streaming) readings();
        }
    }

    /** A new weather reading: temperature, station pressure and relative humidity. */
    public void weather(double temperature, double pressure, double humidity) {
        synchronized (this) {
            this.temperature = temperature;
            this.pressure = pressure;
            this.humidity = humidity;
            if (streaming) readings();
        }
    }

    /**
     * The stream: the solution frame (hold, elevation, windage 1 and 2, range, wind speeds and
     * direction, energy, velocity, three unused fields, inclination, azimuth; the meter has no
     * solution of its own, so the solution fields are zero) and the atmospherics frame
     * (temperature, pressure, humidity, latitude and profile name).
     */
    private synchronized void readings() {
        send(String.format(Locale.US, ":AB,1,0.00,0.00,0.00,%.1f,%.1f,%.1f,%.0f,0,0,0,0,0,0.0,0.0",
                range, windSpeed1, windSpeed2, windDirection));
        send(String.format(Locale.US, ":A3,%.1f,%.2f,%.1f,%.1f,%s", temperature, pressure, humidity, latitude, profile));
    }

    /** A reply without fields. */
    private void reply(String text) {
        indicate((text + "\r").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A frame with fields: the text, a comma, the two-digit checksum, then CR, as the app writes them. */
    @Override
    protected void send(String text) {
        reply(text + "," + checksum(text));
    }

    /**
     * Frames the payload and indicates it in packets of at most 20 bytes; one frame at a time, so
     * the readings sent from the test never interleave with the answers on the app's Bluetooth
     * thread.
     */
    private synchronized void indicate(byte[] payload) {
        byte[] framed = encode(payload);
        for (int i = 0; i < framed.length; i += PACKET) {
            notifyApp(Arrays.copyOfRange(framed, i, Math.min(framed.length, i + PACKET)));
        }
    }

    static byte[] encode(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int crc = crc16(payload, payload.length);
        out.write(FLAG);
        for (byte b : payload) put(out, b & 0xFF);
        put(out, (crc >> 8) & 0xFF);
        put(out, crc & 0xFF);
        out.write(FLAG);
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, int b) {
        if (b == FLAG || b == ESC) {
            out.write(ESC);
            out.write(b ^ 0x20);
        } else {
            out.write(b);
        }
    }

    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
