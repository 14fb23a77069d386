/*
 * Identifies Leica rangefinders by looking for known model codes in the Bluetooth device name and
 * passes refresh requests on to the app callback. The no-argument check uses the rangefinder name
 * held statically by BluetoothLeService.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.content.IntentFilter;

import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.telradex.common.bluetooth.BluetoothLeService;

public class LeicaManager {
    ABMobileCallback callback;
    Context context;

    /**
     * Model codes are written in upper case because isLeicaDevice upper-cases the name before
     * matching.
     */
    public final String GPRO32 = "GPRO32";
    public final String GPRO42 = "GPRO42";
    public final String GPRO56 = "GPRO56";
    public final String GPROAB = "GPROAB";
    public final String GPROSE = "GPROSE";
    public final String CRFPRO = "CRFPRO";
    public final String GEOPRO = "GEOPRO";
    public final String GEOVID = "GEOVID";

    public LeicaManager(Context context, ABMobileCallback callback) {
        this.context = context;
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
    }

    public boolean isLeicaDevice() {
        String deviceName = BluetoothLeService.rangefinderName;
        return isLeicaDevice(deviceName);
    }

    public boolean isLeicaDevice(String deviceName) {
        // Matches a code anywhere in the name and ignores case. For example, "Geovid Pro"
        // upper-cases to contain GEOVID and returns true; a null name returns false.
        return deviceName != null && (deviceName.toUpperCase().contains(GPRO32) || deviceName.toUpperCase().contains(GPRO42) || deviceName.toUpperCase().contains(GPRO56) || deviceName.toUpperCase().contains(GPROAB) || deviceName.toUpperCase().contains(GPROSE) || deviceName.toUpperCase().contains(CRFPRO) || deviceName.toUpperCase().contains(GEOPRO) || deviceName.toUpperCase().contains(GEOVID));
    }

    /**
     * Throws if the callback passed to the constructor was null.
     */
    public void callbackRefresh() {
        callback.forceRefresh();
    }
}
