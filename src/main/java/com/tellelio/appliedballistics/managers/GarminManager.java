/*
 * Turns Garmin device names reported by the Bluetooth service into app device entries and decides,
 * from the name alone, whether each one is supported, which picture it shows and whether it may be
 * upgraded. buildBondedDeviceMap reads the bonded devices from the static BluetoothLeService
 * instance, keeps the compatible names and wraps each one through getDevice. Compatibility and the
 * communication style are decided by static BluetoothLeService checks. Upgrade eligibility and the
 * store product are chosen from the static license fields in DeviceData, and the purchase prompt
 * goes out as an app broadcast.
 */
package com.tellelio.appliedballistics.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.tellelio.appliedballistics.supportdevices.garmin.GarminAttributes;
import com.tellelio.appliedballistics.supportdevices.garmin.GarminDevice;
import com.tellelio.appliedballistics.supportdevices.garmin.Tactix8Attributes;
import com.tellelio.appliedballistics.supportdevices.garmin.Tactix8Device;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.ABSupportedDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GarminManager {
    /**
     * Used to load the device drawables and to send the license broadcast.
     */
    Context context;

    /**
     * Refilled from scratch on each buildBondedDeviceMap call, so it holds only the results of the
     * latest scan, and is left empty when that scan finds nothing.
     */
    public List<BTDevice> bondedDeviceMap;
    /**
     * Target of callbackRefresh.
     */
    ABMobileCallback callback;

    /**
     * Action of the broadcast sent by displayPurchaseUpgradeRequired; receivers must register for
     * this exact string.
     */
    public static final String GARMIN_DEVICE_LICENSE_LEVEL_CHANGED = "GARMIN_DEVICE_LICENSE_LEVEL_CHANGED";
    public static final String CANCELED_UPGRADE = "CANCELED_UPGRADE";
    public static final String PRODUCT_ULTRALITE = "garmin-instinct-ultralight-upgrade";
    public static final String PRODUCT_ELITE = "garmin-instinct-elite-upgrade";
    public static final String PRODUCT_ELITE_ONLY = "garmin-elite-purchase";

    public static final String STORE_URL = "https://shop.example/products/";

    public GarminManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the compatible bonded devices, or null when there are no bonded devices, when none
     * is compatible, or when reading them throws. It never returns an empty list.
     */
    public List<BTDevice> buildBondedDeviceMap() {
        try {
            bondedDeviceMap = new ArrayList<>();
            Map<String, BTDevice> devices = BluetoothLeService.mBluetoothLeService.getBondedDevices();

            if (devices != null && !devices.isEmpty()) {
                for (Map.Entry<String, BTDevice> device : devices.entrySet()) {
                    String deviceName = device.getValue().getName();
                    String address = device.getValue().getAddress();

                    // Devices with no name or no address are skipped, because both are needed to
                    // build the BTDevice.
                    if (deviceName != null && address != null) {
                        if (isCompatableGarminDevice(deviceName)) {
                            bondedDeviceMap.add(getDevice(deviceName, address));
                        }
                    }
                }
                if (bondedDeviceMap == null || bondedDeviceMap.isEmpty())
                    return null;
                else {
                    return bondedDeviceMap;
                }
            }

        } catch (Exception e) {
            // The failure is logged and the method falls through to return null, the same result
            // as finding nothing.
            Log.e("GarminManager", e);
        }
        return null;
    }

    public BTDevice getDevice(String name, String address) {
        BTDevice device = new BTDevice(name, address);

        // Montana is checked first and without regard to case, so "Montana 700" always becomes a
        // GarminDevice with 5. Any other name gets a Tactix8Device with 6 when useNewComms accepts
        // it, or a GarminDevice with 6 when it does not.
        if (name.toLowerCase().contains("montana")) {
            device.type = new GarminDevice(1, name, name, null, 5, ABSupportedDevice.deviceBrandList.GARMIN, new GarminAttributes());
        } else if(useNewComms(name)) {
            device.type = new Tactix8Device(1, name, name, null, 6, ABSupportedDevice.deviceBrandList.GARMIN, new Tactix8Attributes());
        } else {
            device.type = new GarminDevice(1, name, name, null, 6, ABSupportedDevice.deviceBrandList.GARMIN, new GarminAttributes());
        }

        return device;
    }

    public void callbackRefresh() {
        callback.forceRefresh();
    }

    public boolean isCompatableGarminDevice() {
        // Checks the name the Bluetooth service currently holds for the connected rangefinder.
        String deviceName = BluetoothLeService.rangefinderName;

        return isCompatableGarminDevice(deviceName);
    }

    public boolean isCompatableGarminDevice(String deviceName) {
        // Rejects a missing name and also the literal text "null" before asking the Bluetooth
        // service.
        if (deviceName == null || deviceName.equals("null")) {
            return false;
        }
        return BluetoothLeService.isCompatableGarminDevice(deviceName);
    }

    public boolean useNewComms(String deviceName){
        return BluetoothLeService.useNewGarminComms(deviceName);
    }


    public boolean isUpgradeableGarminDevice(String name) {
        // A solver level of 4, or a device ID equal to the dashed constant, rules out an upgrade
        // whatever the name is.
        if (DeviceData.device_solver_level == 4 || DeviceData.deviceID.equals("---------")) {
            return false;
        }

        if (isCompatableGarminDevice(name)) {
            // Tactix names are upgradeable unless they contain "delta", and "oled" overrides that
            // rule. So "tactix delta" gives false, while "tactix delta oled" and "tactix 7" give
            // true. Foretrex 901 gives false, and every other compatible name gives true.
            if (name.toLowerCase().contains("tactix")) {
                if (name.toLowerCase().contains("oled")) {
                    return true;
                }
                if (!name.toLowerCase().contains("delta")) {
                    return true;
                }
            } else if (name.toLowerCase().contains("foretrex 901")) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public Drawable getDeviceImage(String name) {
        // The checks run in order and the first substring that matches wins; for example,
        // "instinct 2x" shows the solar picture. An incompatible or unmatched name falls through
        // to the default Garmin icon.
        if (isCompatableGarminDevice(name)) {
            if (name.toLowerCase().contains("descent mk2")) {
                return context.getDrawable(R.mipmap.garmin_descent_mk2);
            }
            if (name.toLowerCase().contains("descent mk3")) {
                return context.getDrawable(R.mipmap.garmin_descent_mk3);
            }
            if (name.toLowerCase().contains("instinct 2x")) {
                return  context.getDrawable(R.mipmap.instinct_solar);
            }
            if(name.toLowerCase().contains("instinct 3")){
                return context.getDrawable(R.mipmap.instinct_3);
            }
            if (name.toLowerCase().contains("foretrex 901")) {
                return context.getDrawable(R.mipmap.garmin_foretrex_901);
            }
            if (name.toLowerCase().contains("tactix 7")) {
                return context.getDrawable(R.mipmap.garmin_tactix_7);
            }
            if (name.toLowerCase().contains("tactix 8")) {
                return context.getDrawable(R.mipmap.garmin_tactix_8);
            }
            if (name.toLowerCase().contains("tactix delta")) {
                return context.getDrawable(R.mipmap.garmin_tactix_delta);
            }
            if (name.toLowerCase().contains("d2 mach 1 pro")) {
                return context.getDrawable(R.mipmap.garmin_d2_mach1_pro);
            }
            if (name.toLowerCase().contains("gpsmap 67")) {
                return context.getDrawable(R.mipmap.garmin_gpsmap67);
            }
            if (name.toLowerCase().contains("montana 7")) {
                return context.getDrawable(R.mipmap.garmin_montana_700);
            }
        }
        return context.getDrawable(R.mipmap.ic_garmin_default);
    }

    /**@desc sends the GARMIN_DEVICE_LICENSE_LEVEL_CHANGED broadcast
     *
     */
    public void displayPurchaseUpgradeRequired() {
        Intent intent = new Intent(GARMIN_DEVICE_LICENSE_LEVEL_CHANGED);
        context.sendBroadcast(intent);
    }

    private static String GetStoreProduct() {

        // A solver level of 2 or more selects the elite upgrade. Otherwise license level 4 selects
        // the elite-only purchase, and any other value selects the ultralight upgrade. For
        // example, solver level 1 with license 4 gives "garmin-elite-purchase".
        if (DeviceData.device_solver_level >= 2) {
            return PRODUCT_ELITE;
        }
        if (DeviceData.licenseLevel1Int == 4) {
            return PRODUCT_ELITE_ONLY;
        } else {
            return PRODUCT_ULTRALITE;
        }
    }

    public String getStoreUrl() {
        // The device ID appended here comes from Preferences, whereas getDeviceId returns
        // DeviceData.deviceID.
        String url = STORE_URL + GetStoreProduct() + "?device-id=" + Preferences.deviceID;

        return url;
    }

    public String getDeviceId(){
        return DeviceData.deviceID;
    }

    public String getGenericStoreURL() {return  "https://www.garmin.com/";}

}
