package com.telradex.common.model;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.GattAttributesBase;

import java.util.HashMap;
import java.util.Map;

/**
 * One supported device. Holds its option maps, the GATT attributes used to talk to it, and default
 * connect, unlock and profile behaviour.
 */
public class ABSupportedDevice {
    public String model;
    public String identifier;
    public String fullName;
    public Integer id;
    public Map<Integer, String> rangeModes;              // Available range modes
    public Map<Integer, String> deviceModes;             // Available device modes
    public Map<Integer, String> lrfModes;                // Available LRF modes
    public Map<Integer, String> gunOptionReplacements;
    public Map<Integer, String> rangeUnits;               // Available distance units
    public Map<Integer, String> scopeUnits;               // Available scope units
    public Map<Integer, String> reticleModes;             // Available reticle modes
    public Map<Integer, String> brightnessSettings;       // Available brightness levels
    public GattAttributesBase gatt;                       // Attributes used to communicate with the device
    public int deviceType;                                // Specifies what kind of device this is
    /**
     * Stays unknown for every constructor that takes no brand.
     */
    public deviceBrandList deviceBrand = deviceBrandList.unknown;

    /**
     * Option maps start empty and gatt is a new GattAttributes. deviceType stays 0.
     */
    public ABSupportedDevice(Integer id, String identifier, String fullName, String model) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.model = model;
        rangeModes = new HashMap<>();
        deviceModes = new HashMap<>();
        lrfModes = new HashMap<>();
        gunOptionReplacements = new HashMap<>();
        rangeUnits = new HashMap<>();
        scopeUnits = new HashMap<>();
        reticleModes = new HashMap<>();
        brightnessSettings = new HashMap<>();
        gatt = new GattAttributes();
    }

    public ABSupportedDevice(Integer id, String identifier, String fullName, String model, int deviceType) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.model = model;
        rangeModes = new HashMap<>();
        deviceModes = new HashMap<>();
        lrfModes = new HashMap<>();
        gunOptionReplacements = new HashMap<>();
        rangeUnits = new HashMap<>();
        scopeUnits = new HashMap<>();
        reticleModes = new HashMap<>();
        brightnessSettings = new HashMap<>();
        this.deviceType = deviceType;
        gatt = new GattAttributes();
    }

    public ABSupportedDevice(Integer id, String identifier, String fullName, String model, int deviceType, deviceBrandList deviceBrand) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.model = model;
        rangeModes = new HashMap<>();
        deviceModes = new HashMap<>();
        lrfModes = new HashMap<>();
        gunOptionReplacements = new HashMap<>();
        rangeUnits = new HashMap<>();
        scopeUnits = new HashMap<>();
        reticleModes = new HashMap<>();
        brightnessSettings = new HashMap<>();
        this.deviceType = deviceType;
        gatt = new GattAttributes();
        this.deviceBrand = deviceBrand;
    }

    /**
     * Uses the given gatt instead of a new GattAttributes. The option maps still start empty.
     */
    public ABSupportedDevice(Integer id, String identifier, String fullName, String model, int deviceType, deviceBrandList deviceBrand, GattAttributesBase gatt) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.model = model;
        rangeModes = new HashMap<>();
        deviceModes = new HashMap<>();
        lrfModes = new HashMap<>();
        gunOptionReplacements = new HashMap<>();
        rangeUnits = new HashMap<>();
        scopeUnits = new HashMap<>();
        reticleModes = new HashMap<>();
        brightnessSettings = new HashMap<>();
        this.deviceType = deviceType;
        this.gatt = gatt;
        this.deviceBrand = deviceBrand;
    }

    /**
     * The given maps are stored as they are, not copied, so later changes by the caller show up
     * here. model stays null, deviceType 0 and brand unknown.
     */
    public ABSupportedDevice(Integer id, String identifier, String fullName, Map<Integer, String> rangeModes, Map<Integer, String> deviceModes, Map<Integer, String> lrfModes, Map<Integer, String> gunOptionReplacements, Map<Integer, String> rangeUnits, Map<Integer, String> scopeUnits, Map<Integer, String> reticleModes, Map<Integer, String> brightnessSettings) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.rangeModes = rangeModes;
        this.deviceModes = deviceModes;
        this.lrfModes = lrfModes;
        this.gunOptionReplacements = gunOptionReplacements;
        this.rangeUnits = rangeUnits;
        this.scopeUnits = scopeUnits;
        this.reticleModes = reticleModes;
        this.brightnessSettings = brightnessSettings;
        gatt = new GattAttributes();
    }

    /**
     * Same as the constructor above, but takes the caller's gatt.
     */
    public ABSupportedDevice(Integer id, String identifier, String fullName, Map<Integer, String> rangeModes, Map<Integer, String> deviceModes, Map<Integer, String> lrfModes, Map<Integer, String> gunOptionReplacements, Map<Integer, String> rangeUnits, Map<Integer, String> scopeUnits, Map<Integer, String> reticleModes, Map<Integer, String> brightnessSettings, GattAttributes gatt) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.rangeModes = rangeModes;
        this.deviceModes = deviceModes;
        this.lrfModes = lrfModes;
        this.gunOptionReplacements = gunOptionReplacements;
        this.rangeUnits = rangeUnits;
        this.scopeUnits = scopeUnits;
        this.reticleModes = reticleModes;
        this.brightnessSettings = brightnessSettings;
        this.gatt = gatt;
    }

    /**
     * Rotates to the next available range mode for this device
     *
     * @param currentRangeMode Current Range Mode
     * @return Next mode
     */
    public Integer getNextRangeMode(Integer currentRangeMode) {
        return getNext(rangeModes, currentRangeMode);
    }

    /**
     * Rotates to the next available device mode
     *
     * @param currentDeviceMode Current device mode
     * @return Next device mode
     */
    public Integer getNextDeviceMode(Integer currentDeviceMode) {
        return getNext(deviceModes, currentDeviceMode);
    }

    /**
     * Rotates to the next available LRF mode
     *
     * @param currentLRFMode Current LRF mode
     * @return Next LRF mode
     */
    public Integer getNextLRFMode(Integer currentLRFMode) {
        return getNext(lrfModes, currentLRFMode);
    }

    /**
     * Rotates to the next unit setting for the scope
     *
     * @param currentScopeUnitCode Based off the current scope unit code, return the next scope unit code
     * @return Next Scope unit code
     */
    public Integer getNextScopeUnit(Integer currentScopeUnitCode) {
        return getNext(scopeUnits, currentScopeUnitCode);
    }

    /**
     * Rotates to the next reticle mode
     *
     * @param currentReticleMode Current reticle mode
     * @return Next reticle mode
     */
    public Integer getNextReticleMode(Integer currentReticleMode) {
        return getNext(reticleModes, currentReticleMode);
    }

    /**
     * Rotates to the next brightness mode
     *
     * @param currentBrightnessMode Current brightness mode
     * @return Next brightness mode
     */
    public Integer getNextBrightness(Integer currentBrightnessMode) {
        return getNext(brightnessSettings, currentBrightnessMode);
    }

    // Returns the first key (in map iteration order) above the current code, or the smallest key seen before it
    private Integer getNext(Map<Integer, String> set, Integer currentCode) {
        // Starting at MAX_VALUE lets any key lower it. An empty map therefore returns
        // Integer.MAX_VALUE.
        Integer minCode = Integer.MAX_VALUE;

        // Example with keys iterated as 0, 1, 2: current 1 gives 2, and current 2 wraps to 0. With
        // iteration order 2, 0, 1 and current 0, the result is 2, because the first larger key
        // wins.
        for (Map.Entry<Integer, String> entry : set.entrySet()) {
            Integer thisCode = entry.getKey();

            if (thisCode < minCode)
                minCode = thisCode;

            // The comparison unboxes currentCode, so a null current code throws
            // NullPointerException once the map has an entry.
            if (thisCode > currentCode)
                return thisCode;
        }

        return minCode;
    }

    /**
     * Run when rangefinder connects; requests a data dump if none has been received
     */
    public void handleConnected() {
        // Asks for a dump only while none has been received. The request is wrapped in a BTEvent
        // tagged ":DD" and handed to sendMessage.
        if (BluetoothLeService.rx_lrf_data_dump == false) {
            BluetoothLeService.sendMessage(new BTEvent(":DD") {
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.sendDataDump(false);
                }
            });
        }
    }

    /**
     * Run when rangefinder disconnects
     */
    public void handleDisconnect() {
    }

    /**
     * @return Whether or not this device has sensors
     */
    public boolean hasSensors() {
        return false;
    }

    /**
     * @return Time to wait while unlocking the device
     */
    public int getUnlockWaitTime() {
        return 750;
    }

    /**
     * @return Whether or not this device uses autoconnect
     */
    public boolean useAutoconnect() {
        return true;
    }

    /**
     * @return Unlock code for the requested password, -1 by default
     */
    public int getUnlockCode(String requestedPassword) {
        return -1;
    }

    /**
     * @return Number of profiles the rangefinder can store at the current solver level
     */
    public int getMaxProfiles() {
        // Reads the shared solver level at call time, so the result follows whatever level was
        // last stored there.
        return getMaxProfiles(DeviceData.device_solver_level);
    }

    public boolean stayConnectedDuringPinProcess() {
        return false;
    }

    /**
     * Below solver level 4 only one profile is allowed.
     *
     * @param solverLevel Level of the solver
     * @return Number of profiles the rangefinder can store
     */
    public int getMaxProfiles(int solverLevel) {
        // Example: level 3 gives 1, and level 4 or higher gives 30. Negative levels also give 1.
        if (solverLevel < 4)
            return 1;
        else
            return 30;
    }

    /**
     * Sends the rangefinder settings through the Bluetooth service
     */
    public void sendSettings() {
        BluetoothLeService.mBluetoothLeService.sendRangefinderSettings();
    }

    /**
     * unknown is the brand used when none is given.
     */
    public static enum deviceBrandList {
        unknown,
        BLASER,
        Speedtracker,
        SIG,
        GARMIN,
        MARS,
        PAL,
        FN,
        Wilcox,
        BCCOP6,
        PT,
        BEM,
        TRTN,
        TACRAY,
        PLRF,
        E3EOS,
        NOVA,
        WMM,
        RSHUD,
        LEICA,
        KESTREL,
        BUSHNELL,
        SUPERIOR_OPTICS,
        HENRICH,
        VECTRONIX,
        SORD,
        CALYPSO,
        MIL,
        DAAS
    }
}
