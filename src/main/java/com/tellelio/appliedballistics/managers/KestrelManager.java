/*
 * Gives Kestrel devices the same manager shape as the other brands, on top of
 * ABSupportedDeviceManager. As written, every compatibility check returns false, so no name or
 * device is ever treated as a Kestrel. Devices built here carry only a name and an address, and
 * every device shows the app's own white icon.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.telradex.common.bluetooth.ABSupportedDeviceManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;

import java.util.List;

public class KestrelManager extends ABSupportedDeviceManager {

    Context context;
    public List<BTDevice> bondedDeviceMap;
    ABMobileCallback callback;

    public static final String KESTREL_DEVICE_LICENSE_LEVEL_CHANGED = "KESTREL_DEVICE_LICENSE_LEVEL_CHANGED";
    public static final String CANCELED_UPGRADE = "CANCELED_UPGRADE";

    public static final String STORE_URL = "https://shop.example/products/";

    public KestrelManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the current rangefinder name from the Bluetooth service, but the overload it delegates
     * to returns false for any input.
     */
    public boolean isCompatableDevice() {
        String deviceName = BluetoothLeService.rangefinderName;

        return isCompatableDevice(deviceName);
    }

    public boolean isCompatableDevice(String deviceName) {
        return false;
    }

    @Override
    public boolean isCompatableDevice(BTDevice device) {
        return false;
    }

    /**
     * No type is assigned, unlike GarminManager.getDevice, so the returned BTDevice has only its
     * name and address.
     */
    public BTDevice getDevice(String name, String address) {
        BTDevice device = new BTDevice(name, address);

        return device;
    }

    public void callbackRefresh() {
        callback.forceRefresh();
    }


    public Drawable getDeviceImage(String name) {

        // The name is ignored, so every device gets the same icon.
        return context.getDrawable(R.mipmap.id_ab_icon_white);
    }

    public String getDeviceId(){
        return DeviceData.deviceID;
    }


    public String getGenericStoreURL() {
        return  "https://kestrelinstruments.com/";
    }
}
