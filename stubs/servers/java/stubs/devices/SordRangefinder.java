/*
 * Stand-in for a SORD-family rangefinder (model-code names such as "LAB10...", test side; these
 * models pair without a PIN). It advertises the serial service the app's registry matches, checks
 * the unlock code it is sent (:DU), answers a data dump request (:DD) with its settings (:BS:
 * device type, range mode, device mode, range units, scope units, reticle mode, brightness, LRF
 * mode, gun option), keeps the settings the app writes (:BS), acknowledges the profile frames
 * (:BP, :BC), and sends a ranged target as a :SL shot frame (range, output units, elevation,
 * windage, time of flight, energy, velocity) followed by its inclination (:AI).
 */
package stubs.devices;

import java.util.Locale;

public class SordRangefinder extends BleDevice {
    /** Its settings in :BS order. */
    public volatile String settings = "1,2,3,1,1,2,10,4,1";

    public SordRangefinder(String name, String address) {
        super(name, address, 7, 9, 11, 19, 2);
    }

    @Override
    protected void answer(String frame) {
        if (!checkedAndUnlocked(frame)) return;
        String[] f = fields(frame);
        switch (frame.split(",")[0]) {
            case ":DD":
                notifyApp(":AK\r".getBytes());
                send(":BS," + settings);
                break;
            case ":BS":
                settings = String.join(",", f);
                notifyApp(":AK\r".getBytes());
                break;
            case ":BP":
            case ":BC":
                notifyApp(":AK\r".getBytes());
                break;
            default:
                notifyApp(":NA\r".getBytes());
                break;
        }
    }

    /** A ranged target: the shot frame with the range, then the inclination. */
    public void range(double range, double inclination) {
        send(String.format(Locale.US, ":SL,%.1f,1,%.2f,%.2f,%.3f,%.0f,%.0f", range, 2.5, 0.3, 0.845, 1650.0, 2100.0));
        send(String.format(Locale.US, ":AI,%.1f", inclination));
    }
}
