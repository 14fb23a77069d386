/*
 * Stand-in for a Calypso wind meter ("WDOT..." names, test side). It advertises the serial service,
 * checks the unlock code it is sent, answers :VR with its firmware version, :BA with its battery,
 * :CC with its paired rangefinder's status (set with :CC,S,name, cleared with :CC,C), records a
 * :GB (go to bootloader), after which it advertises as its bootloader, and sends wind readings as
 * :WU frames.
 */
package stubs.devices;

import java.util.Locale;

public class CalypsoWindMeter extends BleDevice {
    public final String firmware;
    public volatile int battery = 87;
    public volatile String pairedRangefinder = "";
    public volatile boolean inBootloader;
    /** The meter in its bootloader: "MINI_DFU" at the next address, taking the firmware image. */
    public final Bootloader bootloader;

    public CalypsoWindMeter(String name, String address, String firmware) {
        super(name, address, 34, 11, 7, 570, 3);
        this.firmware = firmware;
        bootloader = new Bootloader("MINI_DFU", address.substring(0, 15) + String.format(Locale.US, "%02X", Integer.parseInt(address.substring(15), 16) + 1),
                serviceUuid, writeUuid, notifyUuid);
    }

    @Override
    public void advertise() {
        if (inBootloader) bootloader.advertise();
        else super.advertise();
    }

    @Override
    protected void answer(String frame) {
        String command = frame.split(",")[0];
        if (command.equals(":GB")) {
            inBootloader = true;
            return;
        }
        if (!checksumOk(frame)) return;
        String[] f = fields(frame);
        switch (command) {
            case ":DU":
                unlock(f);
                break;
            case ":VR":
                send(":VR," + firmware);
                break;
            case ":BA":
                send(String.format(Locale.US, ":BA,%d", battery));
                break;
            case ":CC":
                if (f.length > 0 && f[0].equals("C")) pairedRangefinder = "";
                if (f.length > 1 && f[0].equals("S")) pairedRangefinder = f[1];
                send(String.format(Locale.US, ":CC,G,%d", pairedRangefinder.isEmpty() ? 0 : 1));
                break;
            default:
                break;
        }
    }

    /** One wind reading: speed at the shooter and downrange, and direction in degrees. */
    public void wind(double speed1, double speed2, double direction) {
        send(String.format(Locale.US, ":WU,0,%.1f,%.1f,%.0f", speed1, speed2, direction));
    }
}
