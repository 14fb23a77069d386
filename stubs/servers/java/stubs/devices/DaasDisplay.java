/*
 * Stand-in for a DAAS display ("DAAS..." names, test side). It advertises the serial service the
 * app's registry matches, checks the unlock code it is sent, acknowledges each checksummed frame
 * (:AK), and keeps the last display element the app configured with :CE (element, x and y
 * position, font, shown); sends ranges with the sensor frame and the :AB ballistics frame.
 */
package stubs.devices;

public class DaasDisplay extends BleDevice {
    /** The fields of the last :CE frame: element, x, y, font, shown; or null. */
    public volatile String[] element;

    public DaasDisplay(String name, String address) {
        super(name, address, 34, 11, 7, 570, 3);
    }

    @Override
    protected void answer(String frame) {
        if (!checkedAndUnlocked(frame)) return;
        if (frame.startsWith(":CE,")) element = fields(frame);
        notifyApp(":AK\r".getBytes());
    }

    /**
     * A ranged target: the sensor frame (temperature, pressure, humidity, inclination, azimuth, wind
     * speed and direction), then the :AB ballistics frame (hold, elevation, windage 1 and 2, range,
     * wind speeds and direction, energy, velocity).
     */
    public void range(double range, double inclination, double azimuth) {
        send(String.format(java.util.Locale.US, ":GS,59.0,29.92,50.0,%.1f,%.1f,0.0,0.0", inclination, azimuth));
        send(String.format(java.util.Locale.US, ":AB,1,2.5,0.3,0.4,%.1f,5.0,5.0,90,1200,2400", range));
    }
}
