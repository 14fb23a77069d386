/*
 * Stand-in for a Leica rangefinder binocular (model-code names such as "GEOVID...", test side). It
 * advertises the serial service the app's registry matches, checks the unlock code it is sent
 * (:DU), shows the pairing PIN it is sent (:PN), answers a data dump request (:DD) with its
 * settings (:BS, which also carry its wind) and its sensor readings (:GS), keeps the settings the
 * app writes back (:BS), answers a sensor request (:GS), and sends a ranged target as a :SL shot
 * frame (range, output units, elevation, windage, time of flight, energy, velocity, a spare field,
 * inclination, azimuth, a spare field).
 */
package stubs.devices;

import java.util.Locale;

public class LeicaRangefinder extends BleDevice {
    /** The PIN the device shows on its display while pairing, or -1. */
    public volatile int shownPin = -1;
    /** Its settings as the app's :BS frame lays them out: region (1 = US), mode, windage units, brightness, auto-off. */
    public volatile String settings = "1,16,1,3,180";
    /** Its sensor readings: temperature, pressure, humidity, inclination, azimuth, wind speed, wind direction in degrees. */
    public volatile double temp = 59, pressure = 29.92, humidity = 50, inclination, azimuth, windSpeed, windDirection;

    public LeicaRangefinder(String name, String address) {
        super(name, address, 34, 11, 7, 570, 3);
    }

    @Override
    protected void answer(String frame) {
        if (!checkedAndUnlocked(frame)) return;
        String[] f = fields(frame);
        switch (frame.split(",")[0]) {
            case ":PN":
                shownPin = Integer.parseInt(f[0]);
                notifyApp(":AK\r".getBytes());
                break;
            case ":DD":
                notifyApp(":AK\r".getBytes());
                sendSettings();
                sendSensors();
                break;
            case ":BS":
                // region, mode, windage units, brightness, auto-off, wind direction, wind speed, ...
                settings = String.join(",", f[0], f[1], f[2], f[3], f[4]);
                windDirection = Integer.parseInt(f[5]);
                windSpeed = Double.parseDouble(f[6]);
                notifyApp(":AK\r".getBytes());
                break;
            case ":GS":
                sendSensors();
                break;
            default:
                notifyApp(":NA\r".getBytes());
                break;
        }
    }

    private void sendSettings() {
        send(String.format(Locale.US, ":BS,%s,%d,%.3f,%.3f,1,2,1,1,1,1,2,3,0", settings,
                Math.round(windDirection), windSpeed, temp));
    }

    private void sendSensors() {
        send(String.format(Locale.US, ":GS,%.1f,%.2f,%.0f,%.1f,%.1f,%.1f,%.0f", temp, pressure, humidity,
                inclination, azimuth, windSpeed, windDirection));
    }

    /** New weather at the device: it sends its sensor readings. */
    public void weather(double temp, double pressure, double windSpeed, double windDirection) {
        this.temp = temp;
        this.pressure = pressure;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        sendSensors();
    }

    /** A ranged target: the shot frame with the range and the device's angles. */
    public void range(double range, double inclination, double azimuth) {
        this.inclination = inclination;
        this.azimuth = azimuth;
        send(String.format(Locale.US, ":SL,%.1f,1,%.2f,%.2f,%.3f,%.0f,%.0f,0,%.1f,%.1f,0", range, 2.5, 0.3, 0.845, 1650.0, 2100.0,
                inclination, azimuth));
    }
}
