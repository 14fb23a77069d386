package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telradex.common.bluetooth.devices.ABDeviceHandler;
import com.telradex.common.model.ABSupportedDevice;

public class BTDevice {
    public String name;
    public String address;
    public int rssi;
    public long lastConnected;      // Last time the device was connected
    public long discoveredAt;       // Time the device was discovered
    public ABSupportedDevice type;
    public ABDeviceHandler handler = null;

    /**
     * Generates a basic BTDevice
     * @param device Bluetooth device to pull information from
     */
    public BTDevice(BluetoothDevice device) {
        name = device.getName();
        address = device.getAddress();
        if (name != null) name = name.replaceAll("[\\u0000]", "");
    }

    /**
     * Generates a basic BTDevice with RSSI
     * @param device Bluetooth device to pull information from
     * @param rssi current RSSI value
     */
    public BTDevice(BluetoothDevice device, int rssi) {
        name = device.getName();
        address = device.getAddress();
        this.rssi = rssi;
        if (name != null) {
            name = name.replaceAll("[\\u0000]", "");
        }
    }

    public BTDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Generates a basic BTDevice with RSSI, discovered at time, and supported device type
     * @param device Bluetooth device to pull information from
     * @param rssi current RSSI value
     * @param discoveredAt time discovered
     * @param type type of device discovered
     */
    public BTDevice(BluetoothDevice device, int rssi, long discoveredAt, ABSupportedDevice type) {
        name = device.getName();
        address = device.getAddress();
        this.rssi = rssi;
        this.discoveredAt = discoveredAt;
        this.type = type;
        if (name != null) {
            name = name.replaceAll("[\\u0000]", "");
        }
    }

    /**
     * Basic BTDevice
     */
    public BTDevice() {
    }

    /**
     * Clean and return the name of the device
     * @return BT device name
     */
    public String getName() {
        if (name != null) {
            name = name.replaceAll("[\\u0000]", "");
        }
        return name;
    }

    /**
     * Gets address of device
     * @return BT device address
     */
    public String getAddress() {
        return address;
    }
}
