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

public class SigRangefinder extends BleDevice {
    /** The PIN the device shows on its display while pairing, or -1. */
    public volatile int shownPin = -1;
    public final String serial;
    /** The gun profiles the app sent with its profile sync. */
    public final ProfileStore profiles = new ProfileStore();

    public SigRangefinder(String name, String address, String serial) {
        super(name, address, 12, 13, 2, 432, 3);
        this.serial = serial;
    }

    @Override
    protected void answer(String frame) {
        // The app ends each profile of a sync with a bare :AS, which takes no checksum.
        if (frame.equals(":AS") && unlocked) {
            profiles.take(frame);
            notifyApp(":AK\r".getBytes());
            return;
        }
        if (!checkedAndUnlocked(frame)) return;
        String[] f = fields(frame);
        switch (frame.split(",")[0]) {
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
