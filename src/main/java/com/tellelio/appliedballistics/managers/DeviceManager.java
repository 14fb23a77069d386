/*
 * Answers device-capability and device-setting questions by combining the Bluetooth service's
 * shared static state with values kept in PreferencesManager. Capability checks read the
 * statically imported activeDevice and branch on its deviceBrand. They cast it to the matching
 * brand class before asking its type or profile count, so their answers change as soon as the
 * service swaps the active device. Sensor-source and live-sync settings are stored under keys
 * built from the current rangefinderName, and paired-LRF names under keys built from a trainer
 * name, so each rangefinder or trainer keeps its own values. Firmware checks choose the Calypso
 * path by device-name prefix and the DAAS path by the active device's brand.
 */
package com.tellelio.appliedballistics.managers;

import static com.telradex.common.bluetooth.BluetoothLeService.activeDevice;
import static com.telradex.common.bluetooth.BluetoothLeService.rangefinderName;
import static com.telradex.common.bluetooth.BluetoothLeService.useNewGarminComms;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.ABMobileCallback;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.devices.kestrel.ABKestrelDevice;
import com.telradex.common.bluetooth.devices.leica.ABLeicaDevice;
import com.telradex.common.bluetooth.devices.mil.ABMilDevice;
import com.telradex.common.bluetooth.devices.sigsauer.ABSigSauerDevice;
import com.telradex.common.bluetooth.devices.sord.ABSordDevice;
import com.telradex.common.bluetooth.devices.vectronix.ABVectronixDevice;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.ABSupportedDevice.deviceBrandList;
import com.telradex.common.model.WeatherSource;

import java.util.List;
import java.util.Locale;

public class DeviceManager {

    Context context;
    PreferencesManager prefs;
    /**
     * Read by callbackRefresh; nothing in this class assigns it, so it must be set from outside
     * before that call.
     */
    ABMobileCallback callback;
    public List<BTDevice> bondedDeviceMap;

    /**
     * The %s is filled with rangefinderName, e.g. a rangefinder named "R1" gives
     * "PROFILE_LIVE_SYNC_R1"; written by setLiveSync and read by liveSync.
     */
    public static final String PROFILE_LIVE_SYNC = "PROFILE_LIVE_SYNC_%s";
    /**
     * Compared as a double against the parsed version string in deviceNeedsUpgraded when the
     * active device is DAAS.
     */
    public static final double DAAS_FW_VERSION = 122;
    public static final String DAAS_FW_NAME = "daas_microLED_app_only";
    /**
     * Calypso version threshold; getUpgradeableVersion also returns it as text via
     * Double.toString, giving "1.023".
     */
    public static final double CALYPSO_FW_VERSION = 1.023;
    public static final String CALYPSO_FW_NAME = "winddot_app_only_v1_023.zip";
    public static final int CALYPSO_LOW_BATTERY_PERCENT = 40;

    /**
     * setViewMode tests only for VIEW_INTERNAL, so any other int is stored as not internal.
     */
    public static final int VIEW_INTERNAL = 0;
    public static final int VIEW_EXTERNAL = 1;

    /**
     * setSync tests only for SYNC_AUTO, so any other int is stored as manual.
     */
    public static final int SYNC_AUTO = 0;
    public static final int SYNC_MANUAL = 1;

    /**
     * Per-rangefinder key templates for where each reading comes from; the %s is filled with
     * rangefinderName by the matching set/get SensorMode pair below.
     */
    public static final String TEMP_SENSOR_SOURCE = "TEMP_SENSOR_SOURCE_%s";
    public static final String PRES_SENSOR_SOURCE = "PRES_SENSOR_SOURCE_%s";
    public static final String HUM_SENSOR_SOURCE = "HUM_SENSOR_SOURCE_%s";
    public static final String AZ_SENSOR_SOURCE = "AZ_SENSOR_SOURCE_%s";
    public static final String INC_SENSOR_SOURCE = "INC_SENSOR_SOURCE_%s";
    public static final String LAT_SENSOR_SOURCE = "LAT_SENSOR_SOURCE_%s";

    public DeviceManager(Context context, PreferencesManager preferencesManager) {
        this.context = context;
        prefs = preferencesManager;
    }


    /**
     * Wraps the id and name in a new BTDevice and attaches the type from buildDeviceType, which
     * returns the same unknown-brand entry whatever device is passed.
     */
    public BTDevice getDevice(String id, String name) {
        BTDevice device = new BTDevice(id, name);
        device.type = buildDeviceType(device);
        return device;
    }

    public void callbackRefresh() {
        callback.forceRefresh();
    }

    /**
     * Case-insensitive substring match against a fixed list of name fragments, where any single
     * hit is enough. For example, "ABC-LRF2" lowercases to "abc-lrf2", which contains "lrf", so it
     * matches. Null and the literal text "null" are both rejected before any lowercasing.
     */
    public boolean isMILDevice(String deviceName) {
        return deviceName != null &&
                !deviceName.equals("null") && (
                deviceName.toLowerCase().contains("mars") ||
                        deviceName.toLowerCase().contains("pt") ||
                        deviceName.toLowerCase().contains("bem") ||
                        deviceName.toLowerCase().contains("trtn") ||
                        deviceName.toLowerCase().contains("tacray") ||
                        deviceName.toLowerCase().contains("plrf") ||
                        deviceName.toLowerCase().contains("3eeos") ||
                        deviceName.toLowerCase().contains("nova") ||
                        deviceName.toLowerCase().contains("wmm") ||
                        deviceName.toLowerCase().contains("rshud") ||
                        deviceName.toLowerCase().contains("elity") ||
                        deviceName.toLowerCase().contains("fn") ||
                        deviceName.toLowerCase().contains("wx") ||
                        deviceName.toLowerCase().contains("bccop6") ||
                        deviceName.toLowerCase().contains("lrf")
        );

    }

    /**
     * Matches only at the start of the lowercased name, so "WDOT-7" counts but "x-wdot" does not;
     * null gives false.
     */
    public boolean isCalypso(String deviceName) {
        return deviceName != null &&
                deviceName.toLowerCase().startsWith("wdot");
    }

    public Drawable getDeviceImage(String deviceName) {
        if (isMILDevice(deviceName)) {
            return context.getDrawable(R.drawable.ic_abdevice);
        } else {
            return context.getDrawable(R.drawable.ic_abdevice);
        }
    }


    /**
     * Ignores its argument and builds a fresh ABSupportedDevice with brand unknown on every call.
     */
    public ABSupportedDevice buildDeviceType(BTDevice device) {
        return (new ABSupportedDevice(
                1,
                "",
                "",
                null,
                1,
                deviceBrandList.unknown
        ));
    }


    /**
     * Stores a boolean rather than the int: SYNC_AUTO becomes true and any other value false.
     */
    public void setSync(int sync) {
        prefs.putBoolean("ENVIRONMENT_SYNC", sync == SYNC_AUTO);
    }

    public void setViewMode(int viewMode) {
        prefs.putBoolean("DEFAULT_VIEW_MODE", viewMode == VIEW_INTERNAL);
    }

    /**
     * Reads the flag written by setViewMode, treating a never-set flag as internal.
     */
    public boolean defaultViewModeInternal() {
        return prefs.getBoolean("DEFAULT_VIEW_MODE", true);
    }

    /**
     * Keyed by trainer name, so each trainer keeps one paired rangefinder name; getPairedLRFName
     * returns an empty string until one is stored.
     */
    public void setPairedLRFName(String LRFName, String trainerName) {
        prefs.putString("CALYPSO_PAIRED_LRF_NAME_"+trainerName, LRFName );
    }
    public String getPairedLRFName( String trainerName) {
        return  prefs.getString("CALYPSO_PAIRED_LRF_NAME_"+trainerName, "");
    }

    /**
     * The Calypso test uses the name argument and is checked first; the DAAS test ignores the name
     * and looks at the shared active device. Versions compare numerically, e.g. "1.02" parses to
     * 1.02 < 1.023, so that Calypso needs upgrading, and "121" < 122 for DAAS. Only the DAAS
     * branch catches a parse failure and answers false; in the Calypso branch the exception from
     * Double.parseDouble propagates to the caller.
     */
    public boolean deviceNeedsUpgraded(String deviceName, String currentVersion) {


        if (isCalypso(deviceName)) {
            return Double.parseDouble(currentVersion) < CALYPSO_FW_VERSION;
        } else if (activeDevice != null && activeDevice.deviceBrand == deviceBrandList.DAAS) {
            try {
                return Double.parseDouble(currentVersion) < DAAS_FW_VERSION;
            } catch( Exception e ) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only Calypso names have a target version; every other name, DAAS included, gets an empty
     * string.
     */
    public String getUpgradeableVersion(String deviceName) {
        if (isCalypso(deviceName)) {
            return Double.toString(CALYPSO_FW_VERSION);
        } else {
            return "";
        }
    }

    /**
     * Uses the same selection order as deviceNeedsUpgraded, so the file name goes with whichever
     * threshold was tested; an empty string means no firmware file applies.
     */
    public String getFwFileName(String deviceName) {
        if (isCalypso(deviceName)) {
            return CALYPSO_FW_NAME;
        } else if (activeDevice != null && activeDevice.deviceBrand == deviceBrandList.DAAS) {
            return DAAS_FW_NAME;
        } else {
            return "";
        }
    }

    /**
     * Persists the enum's integer value under the current rangefinder's key; if rangefinderName
     * changes between a set and a get, the getter reads a different key.
     */
    public void setTempSensorMode(WeatherSource mode) {
        prefs.putInt(String.format(Locale.US, TEMP_SENSOR_SOURCE, rangefinderName), mode.getValue());
    }

    public void setPressureSensorMode(WeatherSource mode) {
        prefs.putInt(String.format(Locale.US, PRES_SENSOR_SOURCE, rangefinderName), mode.getValue());
    }

    public void setHumiditySensorMode(WeatherSource mode) {
        prefs.putInt(String.format(Locale.US, HUM_SENSOR_SOURCE, rangefinderName), mode.getValue());
    }

    public void setAzimuthSensorMode(WeatherSource mode) {
        prefs.putInt(String.format(Locale.US, AZ_SENSOR_SOURCE, rangefinderName), mode.getValue());
    }

    public void setInclinationSensorMode(WeatherSource mode) {
        prefs.putInt(String.format(Locale.US, INC_SENSOR_SOURCE, rangefinderName), mode.getValue());
    }

    public void setLatitudeSensorMode(WeatherSource mode) {
        prefs.putInt(String.format(Locale.US, LAT_SENSOR_SOURCE, rangefinderName), mode.getValue());
    }

    /**
     * Only a stored value equal to WeatherSource.Manual's value gives Manual; every other value
     * gives Device. When nothing is stored, the default 2 goes through the same comparison. The
     * other five getters follow this pattern with their own key.
     */
    public WeatherSource getTempSensorMode() {
        return (prefs.getInt(String.format(Locale.US, TEMP_SENSOR_SOURCE, rangefinderName), 2) == WeatherSource.Manual.getValue() ?
                WeatherSource.Manual : WeatherSource.Device);
    }

    /**
     * True when temperature is not taken from the device; given the getter's two outcomes, that
     * means Manual.
     */
    public boolean overrideTemperature(){
        return getTempSensorMode()!= WeatherSource.Device;
    }

    public boolean overridePressure(){
        return getPressureSensorMode() != WeatherSource.Device;
    }
    public boolean overrideHumidity(){
        return getHumiditySensorMode() != WeatherSource.Device;
    }


    public WeatherSource getPressureSensorMode() {
        return (prefs.getInt(String.format(Locale.US, PRES_SENSOR_SOURCE, rangefinderName), 2) == WeatherSource.Manual.getValue() ?
                WeatherSource.Manual : WeatherSource.Device);
    }

    public WeatherSource getHumiditySensorMode() {
        return (prefs.getInt(String.format(Locale.US, HUM_SENSOR_SOURCE, rangefinderName), 2) == WeatherSource.Manual.getValue() ?
                WeatherSource.Manual : WeatherSource.Device);
    }

    public WeatherSource getAzimuthSensorMode() {
        return (prefs.getInt(String.format(Locale.US, AZ_SENSOR_SOURCE, rangefinderName), 2) == WeatherSource.Manual.getValue() ?
                WeatherSource.Manual : WeatherSource.Device);
    }

    public WeatherSource getInclinationSensorMode(){
        return (prefs.getInt(String.format(Locale.US, INC_SENSOR_SOURCE, rangefinderName), 2) == WeatherSource.Manual.getValue() ?
                WeatherSource.Manual : WeatherSource.Device);
    }

    public WeatherSource getLatitudeSensorMode(){
        return (prefs.getInt(String.format(Locale.US,LAT_SENSOR_SOURCE, rangefinderName), 2) == WeatherSource.Manual.getValue() ?
                WeatherSource.Manual : WeatherSource.Device);
    }



    /**
     * Written even when canLiveSync is false; liveSync still reports false in that case.
     */
    public void setLiveSync(boolean liveSync) {
        prefs.putBoolean(String.format(PROFILE_LIVE_SYNC, rangefinderName), liveSync);
    }

    /**
     * Only these four brands can live sync, and only when the device reports a maximum of exactly
     * one profile. Each cast assumes deviceBrand matches the device's concrete class, otherwise a
     * ClassCastException is thrown.
     */
    public boolean canLiveSync() {
        if (activeDevice == null) {
            return false;
        } else if (activeDevice.deviceBrand == deviceBrandList.KESTREL) {
            return ((ABKestrelDevice) activeDevice).getMaxProfiles() == 1;
        } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
            return ((ABSigSauerDevice) activeDevice).getMaxProfiles() == 1;
        } else if (activeDevice.deviceBrand == deviceBrandList.SORD) {
            return ((ABSordDevice) activeDevice).getMaxProfiles() == 1;
        } else if (activeDevice.deviceBrand == deviceBrandList.LEICA) {
            return ((ABLeicaDevice) activeDevice).getMaxProfiles() == 1;
        } else {
            return false;
        }
    }

    /**
     * Gates the stored flag behind canLiveSync, so a device that cannot live sync reads false
     * whatever was saved; an unsaved flag also reads false.
     */
    public boolean liveSync() {
        if (canLiveSync()) {
            return prefs.getBoolean(String.format(PROFILE_LIVE_SYNC, rangefinderName), false);
        }
        return false;
    }


    /**
     * Only Sig Sauer devices are asked; any other brand, or no active device, gives false.
     */
    public boolean isExternal() {
        if (activeDevice == null) {
            return false;
        } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
            return ((ABSigSauerDevice) activeDevice).isExternal();
        } else {
            return false;
        }
    }

    /**
     * Kestrel and Vectronix qualify directly; otherwise useNewGarminComms is asked about the
     * current rangefinderName, which can allow transfer even with no active device.
     */
    public boolean canTransferTargetsToDevice() {
        boolean canTransfer =
                (
                        activeDevice != null &&
                                (activeDevice.deviceBrand == deviceBrandList.KESTREL ||
                                        activeDevice.deviceBrand == deviceBrandList.VECTRONIX));

        if (!canTransfer && useNewGarminComms(rangefinderName)) {
            canTransfer = true;
        }

        return canTransfer;
    }

    /**
     * Unlike canTransferTargetsToDevice there is no Garmin path here, so a rangefinder may accept
     * targets yet not supply them.
     */
    public boolean canGetTargetsFromDevice() {
        if (activeDevice != null &&
                (activeDevice.deviceBrand == deviceBrandList.KESTREL ||
                        activeDevice.deviceBrand == deviceBrandList.VECTRONIX)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each brand branch casts activeDevice to its class and asks its type(); brands outside these
     * six, or no active device, give false. The other has*Sensor methods repeat this dispatch.
     */
    public boolean hasTemperatureSensor() {
        if (activeDevice != null) {
            if (activeDevice.deviceBrand == deviceBrandList.KESTREL) {
                return ((ABKestrelDevice) activeDevice).type().hasTempSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
                return ((ABSigSauerDevice) activeDevice).type().hasTempSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SORD) {
                return ((ABSordDevice) activeDevice).type().hasTempSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.LEICA) {
                return ((ABLeicaDevice) activeDevice).type().hasTempSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.VECTRONIX) {
                return ((ABVectronixDevice) activeDevice).type().hasTempSensor();
            }  else if (activeDevice.deviceBrand == deviceBrandList.MIL) {
                return ((ABMilDevice) activeDevice).type().hasTempSensor();
            }
        }
        return false;
    }

    /**
     * Unlike its sibling methods, when there is no active device or the brand is not listed it
     * asks isCompatableGarminDevice about rangefinderName instead of returning false.
     */
    public boolean hasPressureSensor() {
        if (activeDevice != null) {
            if (activeDevice.deviceBrand == deviceBrandList.KESTREL) {
                return ((ABKestrelDevice) activeDevice).type().hasPressureSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
                return ((ABSigSauerDevice) activeDevice).type().hasPressureSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SORD) {
                return ((ABSordDevice) activeDevice).type().hasPressureSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.LEICA) {
                return ((ABLeicaDevice) activeDevice).type().hasPressureSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.VECTRONIX) {
                return ((ABVectronixDevice) activeDevice).type().hasPressureSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.MIL) {
                return ((ABMilDevice) activeDevice).type().hasPressureSensor();
            }
        }
        return BluetoothLeService.isCompatableGarminDevice(rangefinderName);
    }

    public boolean hasHumiditySensor() {
        if (activeDevice != null) {
            if (activeDevice.deviceBrand == deviceBrandList.KESTREL) {
                return ((ABKestrelDevice) activeDevice).type().hasHumiditySensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
                return ((ABSigSauerDevice) activeDevice).type().hasHumiditySensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SORD) {
                return ((ABSordDevice) activeDevice).type().hasHumiditySensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.LEICA) {
                return ((ABLeicaDevice) activeDevice).type().hasHumiditySensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.VECTRONIX) {
                return ((ABVectronixDevice) activeDevice).type().hasHumiditySensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.MIL) {
                return ((ABMilDevice) activeDevice).type().hasHumiditySensor();
            }
        }
        return false;
    }

    public boolean hasAzimuthSensor() {
        if (activeDevice != null) {
            if (activeDevice.deviceBrand == deviceBrandList.KESTREL) {
                return ((ABKestrelDevice) activeDevice).type().hasAzimuthSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
                return ((ABSigSauerDevice) activeDevice).type().hasAzimuthSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SORD) {
                return ((ABSordDevice) activeDevice).type().hasAzimuthSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.LEICA) {
                return ((ABLeicaDevice) activeDevice).type().hasAzimuthSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.VECTRONIX) {
                return ((ABVectronixDevice) activeDevice).type().hasAzimuthSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.MIL) {
                return ((ABMilDevice) activeDevice).type().hasAzimuthSensor();
            }
        }
        return false;
    }

    public boolean hasInclinationSensor() {
        if (activeDevice != null) {
            if (activeDevice.deviceBrand == deviceBrandList.KESTREL) {
                return ((ABKestrelDevice) activeDevice).type().hasInclinationSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SIG) {
                return ((ABSigSauerDevice) activeDevice).type().hasInclinationSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.SORD) {
                return ((ABSordDevice) activeDevice).type().hasInclinationSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.LEICA) {
                return ((ABLeicaDevice) activeDevice).type().hasInclinationSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.VECTRONIX) {
                return ((ABVectronixDevice) activeDevice).type().hasInclinationSensor();
            } else if (activeDevice.deviceBrand == deviceBrandList.MIL) {
                return ((ABMilDevice) activeDevice).type().hasInclinationSensor();
            }
        }
        return false;
    }

    /**
     * Returns the enum's unknown value rather than null when there is no active device, so callers
     * can branch on the result without a null check.
     */
    public ABSupportedDevice.deviceBrandList getBrand() {
        if (activeDevice != null) {
            return activeDevice.deviceBrand;
        }
        return deviceBrandList.unknown;
    }


}
