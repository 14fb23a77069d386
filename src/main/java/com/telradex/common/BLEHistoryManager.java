package com.telradex.common;

import android.content.Context;

import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.model.BTDeviceJSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Devices the user has connected to before, one per address, kept through LocalBTDeviceStorage.
 * A device in this history connects again without the PIN step.
 */
public class BLEHistoryManager {

    /**
     * Shared by every instance.
     */
    private static List<BTDevice> devices = new ArrayList<>();

    private final LocalBTDeviceStorage storage;

    public BLEHistoryManager(Context context, PreferencesManager preferencesManager) {
        storage = new LocalBTDeviceStorage(context);

        // Reloads from storage only while the history is empty, so devices added since are kept.
        if (devices.isEmpty()) {
            restoreDevices();
        }
    }

    public static List<BTDevice> getDevices() {
        return devices;
    }

    /**
     * Adds the device as connected now, replacing an earlier entry with the same address.
     */
    public void addDevice(BTDevice device) {
        removeDevice(device);
        device.lastConnected = System.currentTimeMillis();
        devices.add(device);
    }

    /**
     * Removes every entry with the device's address.
     */
    public void removeDevice(BTDevice device) {
        Iterator<BTDevice> it = devices.iterator();
        while (it.hasNext()) {
            BTDevice d = it.next();
            if (d.address != null && d.address.equals(device.address)) {
                it.remove();
            }
        }
    }

    public void saveDevices() {
        storage.saveDevices(devices);
    }

    private void restoreDevices() {
        for (BTDeviceJSONObject obj : storage.loadDevices()) {
            BTDevice device = new BTDevice(obj.getName(), obj.getAddress());
            device.lastConnected = obj.getLastConnected();
            devices.add(device);
        }
    }
}
