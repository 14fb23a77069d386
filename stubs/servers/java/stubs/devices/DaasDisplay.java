/*
 * Stand-in for a DAAS display ("DAAS..." names, test side). It advertises the serial service the
 * app's registry matches, checks the unlock code it is sent, acknowledges each checksummed frame
 * (:AK), and keeps the last display element the app configured with :CE (element, x and y
 * position, font, shown); sends ranges with the sensor frame and the :AB ballistics frame.
 */
package stubs.devices;

import java.util.UUID;

public class DaasDisplay extends BleDevice {
    public volatile boolean unlocked;
    /** The fields of the last :CE frame: element, x, y, font, shown; or null. */
    public volatile String[] element;

    public DaasDisplay(String name, String address) {
        super(name, address, UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
    }

    /** The display's own unlock code for its name. */
    int unlockCode() {
        int unlock = 0;
        for (byte b : name.getBytes()) unlock += (b + unlock + (unlock % 34) * 11 + 7) * 570;
        unlock *= 3;
        return unlock < 0 ? -unlock : unlock;
    }

    @Override
    protected void answer(String frame) {
        if (!checksumOk(frame)) {
            notifyApp(":NA\r".getBytes());
            return;
        }
        String[] f = fields(frame);
        switch (frame.split(",")[0]) {
            case ":DU":
                unlocked = f.length > 0 && Integer.parseInt(f[0]) == unlockCode();
                break;
            case ":CE":
                if (unlocked) element = f;
                break;
            default:
                break;
        }
        notifyApp((unlocked ? ":AK\r" : ":NA\r").getBytes());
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
