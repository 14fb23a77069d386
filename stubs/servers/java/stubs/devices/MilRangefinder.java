/*
 * Stand-in for a MIL-family rangefinder (test side, "MARS..." or "LRF..." names). It advertises the
 * serial service the app's registry matches, checks the unlock code it is sent with the coefficients
 * of its model, answers a sensor request (:GO or :GS) with its sensor frame (temperature, pressure,
 * humidity, inclination, azimuth, wind speed and direction), acknowledges other checksummed frames
 * (:AK) once unlocked, and sends ranges as the :AB ballistics frame the app parses.
 */
package stubs.devices;

import java.util.Locale;

public class MilRangefinder extends BleDevice {
    /** The sensor readings the device reports: temp, pressure, humidity, inclination, azimuth, wind speed, wind direction. */
    public volatile double[] sensors = {59.0, 29.92, 50.0, 0.0, 0.0, 0.0, 0.0};

    public MilRangefinder(String name, String address) {
        super(name, address, unlockCoefficients(name));
    }

    /** The coefficients of the device's unlock code for its name: "LRF" and "SPEAR" models use one set, "MARS" models another. */
    private static int[] unlockCoefficients(String name) {
        String n = name.toUpperCase(Locale.US);
        return n.startsWith("LRF") || n.startsWith("SPEAR") ? new int[]{13, 21, 5, 365, 3} : new int[]{14, 21, 5, 327, 3};
    }

    @Override
    protected void answer(String frame) {
        String command = frame.split(",")[0];
        // The app asks for the sensors with a bare :GO (no checksum) or a checksummed :GS.
        if (frame.equals(":GO") || (command.equals(":GS") && checksumOk(frame))) {
            if (!unlocked) {
                notifyApp(":NA\r".getBytes());
                return;
            }
            double[] s = sensors;
            send(String.format(Locale.US, "%s,%.1f,%.2f,%.1f,%.1f,%.1f,%.1f,%.1f", command, s[0], s[1], s[2], s[3], s[4], s[5], s[6]));
            return;
        }
        if (checkedAndUnlocked(frame)) notifyApp(":AK\r".getBytes());
    }

    /** A ranged target: hold, elevation, windage 1 and 2, range, wind speeds and direction, energy, velocity. */
    public void range(double range) {
        send(String.format(Locale.US, ":AB,1,2.5,0.3,0.4,%.1f,5.0,5.0,90,1200,2400", range));
    }
}
