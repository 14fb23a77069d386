/*
 * Plain holder for a remembered device's name, address and last connection time. Each field is
 * read and written through its own getter and setter.
 */
package com.telradex.common.model;

/**
 * Stored form of a remembered Bluetooth device (see LocalBTDeviceStorage).
 */
public class BTDeviceJSONObject {
    private String name;
    private String address;
    /**
     * Zero until set; the unit is whatever the caller stores.
     */
    private long lastConnected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(long lastConnected) {
        this.lastConnected = lastConnected;
    }
}
