/*
 * Stand-in for a Vectronix rangefinder ("VSS..." names, test side). It advertises the serial
 * service, checks the unlock code it is sent (:DU), shows the pairing PIN it is sent (:PN), and
 * keeps a list of targets in 26 slots: asked for a slot (:DT,slot) it answers with that slot's
 * target as a :TS frame (slot, the MIL name tag and name mode, range, azimuth, inclination,
 * latitude, target speed, wind direction, wind speeds 1 and 2, temperature, pressure, humidity);
 * an empty slot has range 0.
 */
package stubs.devices;

import java.util.Locale;

public class VectronixRangefinder extends BleDevice {
    /** The PIN the device shows on its display while pairing, or -1. */
    public volatile int shownPin = -1;
    /** The targets it holds by slot (0 to 25): range, azimuth, inclination; null for an empty slot. */
    public final double[][] targets = new double[26][];

    public VectronixRangefinder(String name, String address) {
        super(name, address, 34, 11, 7, 570, 3);
    }

    @Override
    protected void answer(String frame) {
        if (!checksumOk(frame)) return;
        String[] f = fields(frame);
        switch (frame.split(",")[0]) {
            case ":DU":
                unlock(f);
                break;
            case ":PN":
                if (unlocked) shownPin = Integer.parseInt(f[0]);
                break;
            case ":DT":
                if (!unlocked) return;
                int slot = Integer.parseInt(f[0]);
                double[] t = slot >= 0 && slot < targets.length && targets[slot] != null ? targets[slot] : new double[3];
                send(String.format(Locale.US, ":TS,%02d,MIL,0,%07.2f,%06.2f,%06.2f,040.00,000.00,003.00,05.00,05.00,0059.00,29.92,050.00",
                        slot, t[0], t[1], t[2]));
                break;
            default:
                break;
        }
    }
}
