/*
 * Stand-in for a device in its bootloader (test side): it advertises the bootloader name that the
 * app's firmware updater searches for, serves the device's write characteristic and keeps every
 * byte the app writes to it, the firmware image as the updater sends it.
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class Bootloader extends BleDevice {
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public Bootloader(String name, String address, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        super(name, address, serviceUuid, writeUuid, notifyUuid);
    }

    /** The bytes the app has sent so far. */
    public synchronized byte[] image() {
        return image.toByteArray();
    }

    @Override
    protected synchronized void heard(byte[] bytes) {
        image.write(bytes, 0, bytes.length);
    }

    @Override
    protected void answer(String frame) {
    }
}
