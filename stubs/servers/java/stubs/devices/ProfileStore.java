/*
 * Stand-in part (test side): the gun profile store of a device that takes profiles over the serial
 * text protocol. It reads the frames the app writes when it sends profiles (:AG count, then per
 * slot :AU slot, :AN name, :AP ballistics, :AC/:AM custom curve, :AV muzzle velocity table, :AS
 * store; :CP closes the sync) and keeps each stored profile, decoded; it also writes a stored
 * profile back as the frames a device sends when the app downloads it (:AU, :AN, :AP, :SC, :PS).
 */
package stubs.devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfileStore {
    /** One profile as the device stores it. */
    public static class Gun {
        public int slot;
        public String name = "";
        public double bc;
        public int dragCurve;
        public double weight;
        public double diameter;
        public double length;
        public double velocity;
        public double zeroRange;
        public double sightHeight;
        public double twist;

        public Gun() {
        }

        public Gun(String name, double bc, int dragCurve, double weight, double diameter, double length, double velocity, double zeroRange) {
            this.name = name;
            this.bc = bc;
            this.dragCurve = dragCurve;
            this.weight = weight;
            this.diameter = diameter;
            this.length = length;
            this.velocity = velocity;
            this.zeroRange = zeroRange;
            this.sightHeight = 1.5;
            this.twist = 10;
        }
    }

    /** The profiles the app stored, in the order their :AS came. */
    public final List<Gun> stored = new CopyOnWriteArrayList<>();
    /** The count the app announced with :AG, or -1. */
    public volatile int announced = -1;
    /** True once the app closed the sync with :CP. */
    public volatile boolean closed;
    private Gun current;

    /** Reads one frame (without CR) the app wrote; false when it is no (well-formed) profile frame. */
    public boolean take(String frame) {
        try {
            return read(frame.split(","));
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    private boolean read(String[] f) {
        switch (f[0]) {
            case ":AG":
                announced = Integer.parseInt(f[1].trim());
                if (announced == 0) stored.clear();
                return true;
            case ":AU":
                current = new Gun();
                current.slot = Integer.parseInt(f[1].trim());
                return true;
            case ":AN":
                if (current != null) current.name = f[1];
                return true;
            case ":AP":
                if (current != null) {
                    current.bc = Double.parseDouble(f[1]);
                    current.dragCurve = Integer.parseInt(f[2].trim());
                    current.weight = Double.parseDouble(f[3]);
                    current.diameter = Double.parseDouble(f[4]);
                    current.length = Double.parseDouble(f[5]);
                    current.velocity = Double.parseDouble(f[6]);
                    current.zeroRange = Double.parseDouble(f[7]);
                    current.sightHeight = Double.parseDouble(f[8]);
                    current.twist = Double.parseDouble(f[9]);
                }
                return true;
            case ":AC":
            case ":AM":
            case ":AV":
                return true;
            case ":AS":
                if (current != null) stored.add(current);
                current = null;
                return true;
            case ":CP":
                closed = true;
                return true;
            default:
                return false;
        }
    }

    /** The stored profile with this name, or null. */
    public Gun named(String name) {
        for (Gun g : stored) if (g.name.equals(name)) return g;
        return null;
    }

    /**
     * The frames (without checksum) a device sends for one stored profile when the app asks for
     * its slot: slot, name, ballistics (bc, drag curve, weight, diameter, length, velocity, zero
     * range, sight height, twist, six velocity/factor pairs, scope units), sight-in
     * conditions, and the end of the profile.
     */
    public static List<String> download(Gun gun, int slot) {
        List<String> frames = new ArrayList<>();
        frames.add(String.format(Locale.US, ":AU,%d", slot));
        frames.add(":AN," + gun.name);
        StringBuilder ap = new StringBuilder(String.format(Locale.US, ":AP,%.3f,%d,%.1f,%.3f,%.3f,%.0f,%.0f,%.3f,%.2f",
                gun.bc, gun.dragCurve, gun.weight, gun.diameter, gun.length, gun.velocity, gun.zeroRange, gun.sightHeight, gun.twist));
        for (int i = 0; i < 6; i++) ap.append(",0.000,1.000");
        ap.append(",0");
        frames.add(ap.toString());
        frames.add(":SC,59.0,29.92,50,1");
        frames.add(":PS");
        return frames;
    }
}
