/*
 * Stand-in for a Garmin watch (test side). The watch is bonded with the phone rather than
 * advertised, and serves the multi-link service 6A4E2800-...: a notify characteristic 6A4E2810-...
 * and a write characteristic 6A4E2820-... (the app reads the kind from the UUID's seventh hex digit,
 * 1 notify and 2 write, and the pair from the eighth). Every packet either way starts with a handle
 * byte. The app registers on the control handle 0 with a 12-byte register request (type 0); the
 * watch answers on handle 0 with a register response (type 1) that echoes the request's ten bytes,
 * then status 0 and the handle it gives the app. Nothing else reaches the watch before that. On the
 * app's handle it answers :GI with its device ID, :LL with its licence levels and :GK with its
 * solver level in an :SK frame (the watch parsers read the solver level from :SK), and sends its
 * sensor readings as :GS frames.
 */
package stubs.devices;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class GarminWatch extends BleDevice {
    public final String deviceId;
    /** The solver level the watch holds; below 2 means no licence. */
    public volatile int solverLevel;
    /** The licence levels the watch offers, reported by :LL as a count then the levels. */
    public volatile int[] licences = {2, 4};
    /** The handle the watch gives the app when it registers, or -1 before that. */
    public volatile int handle = -1;

    public GarminWatch(String name, String address, String deviceId, int solverLevel) {
        super(name, address, UUID.fromString("6A4E2800-667B-11E3-949A-0800200C9A66"),
                UUID.fromString("6A4E2820-667B-11E3-949A-0800200C9A66"), UUID.fromString("6A4E2810-667B-11E3-949A-0800200C9A66"));
        this.deviceId = deviceId;
        this.solverLevel = solverLevel;
    }

    /** One packet the app wrote: a register request on handle 0, or frame bytes on the app's handle. */
    @Override
    protected void heard(byte[] bytes) {
        if (bytes.length == 12 && bytes[0] == 0 && bytes[1] == 0) {
            handle = 5;
            byte[] reply = new byte[14];
            reply[1] = 1;
            System.arraycopy(bytes, 2, reply, 2, 10);
            reply[12] = 0;
            reply[13] = (byte) handle;
            super.notifyApp(reply);
            return;
        }
        if (handle >= 0 && bytes.length > 1 && bytes[0] == handle) super.heard(Arrays.copyOfRange(bytes, 1, bytes.length));
    }

    /** Sends one packet on the app's handle. */
    @Override
    protected void notifyApp(byte[] bytes) {
        byte[] packet = new byte[bytes.length + 1];
        packet[0] = (byte) handle;
        System.arraycopy(bytes, 0, packet, 1, bytes.length);
        super.notifyApp(packet);
    }

    @Override
    protected void answer(String frame) {
        if (!checksumOk(frame)) return;
        switch (frame.split(",")[0]) {
            case ":GI":
                send(":GI," + deviceId);
                break;
            case ":LL":
                StringBuilder levels = new StringBuilder(":LL," + licences.length);
                for (int level : licences) levels.append(',').append(level);
                send(levels.toString());
                break;
            case ":GK":
                send(String.format(Locale.US, ":SK,%d", solverLevel));
                break;
            default:
                break;
        }
    }

    /** One sensor reading: temperature, pressure, humidity, inclination, azimuth, wind speed and direction. */
    public void sensors(double temperature, double pressure, double humidity, double inclination, double azimuth, double windSpeed, double windDirection) {
        send(String.format(Locale.US, ":GS,%.1f,%.2f,%.0f,%.1f,%.0f,%.1f,%.0f",
                temperature, pressure, humidity, inclination, azimuth, windSpeed, windDirection));
    }
}
