/*
 * Classifies rangefinder model or device names into device families by case-insensitive substring
 * matches against fixed model codes. It also passes refresh requests to the ABMobileCallback
 * supplied at construction. Each check returns false for a null name and uppercases the name
 * before every comparison. The no-argument isSigDevice reads the static rangefinderName from
 * BluetoothLeService, so its answer follows whatever name that field currently holds.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.content.IntentFilter;

import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.telradex.common.bluetooth.BluetoothLeService;

public class SigSauerManager {
    /**
     * Action names are exposed as public constants so that senders and receivers share the same
     * strings.
     */
    public static final String ACTION_SIG_SETTINGS_RECEIVED = "ACTION_SIG_SETTINGS_RECEIVED";
    public static final String ACTION_SIG_DEVICE_PROFILE_MISMATCH = "ACTION_SIG_DEVICE_PROFILE_MISMATCH";
    public static final String ACTION_SIG_DEVICE_EXTERNAL_MODE = "ACTION_SIG_DEVICE_EXTERNAL_MODE";
    public static final String ACTION_BALLISTICS_DUMP = "ACTION_BALLISTICS_DUMP";
    Context context;
    ABMobileCallback callback;

    // K-series device model constants
    public static final String DEVICE_TYPE_KILO_1600TOLED = "K1600-TOLED";
    public static final String DEVICE_TYPE_KILO_2200TOLED = "K2200-TOLED";
    public static final String DEVICE_TYPE_KILO_2800TOLED = "K2800-TOLED";
    public static final String DEVICE_TYPE_KILO_3000BE = "KILO-3000BE";
    public final String DEVICE_TYPE_KILO_3K = "K3K";
    public final String DEVICE_TYPE_KILO_4K = "K4K";
    public final String DEVICE_TYPE_KILO_5K = "K5K";
    public final String DEVICE_TYPE_KILO_6K = "K6K";
    public final String DEVICE_TYPE_KILO_6KHD = "K6K-10X";
    public final String DEVICE_TYPE_KILO_6KHDX = "K6KHDX";
    public final String DEVICE_TYPE_KILO_8K = "K8K";
    public final String DEVICE_TYPE_KILO_10K = "K10K";
    public final String DEVICE_TYPE_KILO_10K_GEN2 = "K10KGEN2";

    public SigSauerManager(Context context, ABMobileCallback callback) {
        this.context = context;
        this.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BALLISTICS_DUMP);

    }

    /**
     * Matches by substring, so any name containing K10K, including K10KGEN2, counts as elite. For
     * example, "sig k8k" becomes "SIG K8K" and matches.
     */
    public boolean isElite(String model) {
        return model != null && (
                model.toUpperCase().contains(DEVICE_TYPE_KILO_8K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_10K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_10K_GEN2)
        );
    }

    /**
     * Also covers the elite models. Because K6K is a substring, it matches K6K-10X and K6KHDX as
     * well. The TOLED and KILO-3000BE codes are not checked here.
     */
    public boolean isKSeries(String model) {
        return    model!= null && (
                model.toUpperCase().contains(DEVICE_TYPE_KILO_3K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_4K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_5K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_6K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_6KHD) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_6KHDX) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_8K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_10K) ||
                        model.toUpperCase().contains(DEVICE_TYPE_KILO_10K_GEN2)
        );
    }

    public boolean isSigDevice() {
        // Uses the name held in BluetoothLeService at call time, so the answer is false while that
        // field is null.
        return isSigDevice(BluetoothLeService.rangefinderName);

    }

    /**
     * Checks a separate, wider list of codes than isKSeries, including the BDX and AB names. For
     * example, "k2200bdx-01" uppercases to "K2200BDX-01" and returns true, while a null name
     * returns false.
     */
    public boolean isSigDevice(String deviceName) {
        return (deviceName != null &&
                (deviceName.toUpperCase().contains("K5K") ||
                        deviceName.toUpperCase().contains("K1000BDX") ||
                        deviceName.toUpperCase().contains("K2400AB") ||
                        deviceName.toUpperCase().contains("K2200BDX") ||
                        deviceName.toUpperCase().contains("K4K") ||
                        deviceName.toUpperCase().contains("K1600BDX") ||
                        deviceName.toUpperCase().contains("K3000BE") ||
                        deviceName.toUpperCase().contains("K3K") ||
                        deviceName.toUpperCase().contains("K6K") ||
                        deviceName.toUpperCase().contains("K6KHDX") ||
                        deviceName.toUpperCase().contains("K8K") ||
                        deviceName.toUpperCase().contains("K10K") ||
                        deviceName.toUpperCase().contains("K10KGEN2") ||
                        deviceName.toUpperCase().contains("K1400BDX") ||
                        deviceName.toUpperCase().contains("K1800BDX") ||
                        deviceName.toUpperCase().contains("K22LRBDX") ||
                        deviceName.toUpperCase().contains("K2800BDX") ||
                        deviceName.toUpperCase().contains("K3000BDX") ||
                        deviceName.toUpperCase().contains("K2400BDX")
                ));
    }

    public void callbackRefresh() {
        // The callback given at construction handles the refresh.
        callback.forceRefresh();
    }
}
