/*
 * Stand-in for a Sig Sauer rangefinder (test side). It advertises a Kilo model name and the serial
 * service the app's registry matches, checks the unlock code the app sends, acknowledges the
 * frames the app writes (:AK), shows the pairing PIN it is sent, answers a data dump request with
 * its device id, stores the gun profiles of a profile sync (ProfileStore), and sends ranges as the
 * :AB ballistics frame the app parses, and its weather as the :EG environment frame (also its
 * answer to :EG).
 */
package stubs.devices;

import java.util.Locale;
import java.util.UUID;

public class SigRangefinder extends BleDevice {
    public static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /** The PIN the device shows on its display while pairing, or -1. */
    public volatile int shownPin = -1;
    public volatile boolean unlocked;
    public final String serial;
    /** The gun profiles the app sent with its profile sync. */
    public final ProfileStore profiles = new ProfileStore();

    public SigRangefinder(String name, String address, String serial) {
        super(name, address, SERVICE, WRITE, NOTIFY);
        this.serial = serial;
    }

    /** The device's own unlock code for its name. */
    int unlockCode() {
        byte[] bytes = name.getBytes();
        int sn = 0;
        for (int i = 0; i < bytes.length; i++) sn += (bytes[i] + sn + sn % 12 * 13 + 2) * 432;
        sn = sn * 3;
        return sn < 0 ? -sn : sn;
    }

    @Override
    protected void answer(String frame) {
        String command = frame.split(",")[0];
        // The app ends each profile of a sync with a bare :AS, which takes no checksum.
        if (frame.equals(":AS") && unlocked) {
            profiles.take(frame);
            notifyApp(":AK\r".getBytes());
            return;
        }
        if (!checksumOk(frame)) {
            notifyApp(":NA\r".getBytes());
            return;
        }
        String[] f = fields(frame);
        switch (command) {
            case ":DU":
                unlocked = f.length > 0 && Integer.parseInt(f[0]) == unlockCode();
                notifyApp((unlocked ? ":AK\r" : ":NA\r").getBytes());
                return;
            default:
                break;
        }
        if (!unlocked) {
            notifyApp(":NA\r".getBytes());
            return;
        }
        switch (command) {
            case ":PN":
                shownPin = Integer.parseInt(f[0]);
                notifyApp(":AK\r".getBytes());
                break;
            case ":DD":
                notifyApp(":AK\r".getBytes());
                send(":GI," + serial);
                break;
            case ":EG":
                sendWeather();
                break;
            default:
                profiles.take(frame);
                notifyApp(":AK\r".getBytes());
                break;
        }
    }

    /**
     * A ranged target: hold, elevation, windage 1 and 2, range, wind speeds and direction, energy,
     * velocity, three unused fields, inclination and azimuth.
     */
    public void range(double range, double inclination, double azimuth) {
        send(String.format(Locale.US, ":AB,1,2.5,0.3,0.4,%.1f,5.0,5.0,3.0,1200,2400,0,0,0,%.1f,%.1f", range, inclination, azimuth));
    }

    /** The weather the device measures: temperature, pressure, humidity, wind speed, wind direction. */
    public volatile double[] weather = {59.0, 29.92, 50.0, 0.0, 0.0};

    /** New weather readings, sent as the :EG environment frame (as on a request for it). */
    public void weather(double temp, double pressure, double humidity, double windSpeed, double windDirection) {
        weather = new double[]{temp, pressure, humidity, windSpeed, windDirection};
        sendWeather();
    }

    /** The :EG frame: temperature, pressure, humidity, and on the Elite models (K8K, K10K) wind speed and direction. */
    private void sendWeather() {
        double[] w = weather;
        boolean elite = name.startsWith("K8K") || name.startsWith("K10K");
        send(String.format(Locale.US, ":EG,%.1f,%.2f,%.1f", w[0], w[1], w[2]) + (elite ? String.format(Locale.US, ",%.1f,%.1f", w[3], w[4]) : ""));
    }
}
