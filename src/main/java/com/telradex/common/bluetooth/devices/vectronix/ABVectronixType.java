/*
 * Lists the supported device models and the features each one reports to the app. Each constant
 * carries a numeric value, a display name used to recognise a device from its name, and a license
 * level that sets the profile limit and, through ABVectronixRx.setModel, the solver level. Both
 * constants give the same capability answers: temperature, pressure and humidity sensors with
 * overrides, azimuth and inclination sensors, a second wind speed and remote control. Only
 * latitude can be sent, and nothing is streamed.
 */
package com.telradex.common.bluetooth.devices.vectronix;

import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABVectronixType implements ABDeviceSensorHandler {

    UNKNOWN(0, "UNKNOWN", 2),
    VectorX(1, "VSS", 4);

    private final int value;
    private final String displayName;
    private final int licenseLevel;

    ABVectronixType(int value, String displayName, int licenseLevel) {
        this.displayName = displayName;
        this.value = value;
        this.licenseLevel = licenseLevel;
    }

    @Override
    public String toString()
    {
        return displayName;
    }

    public int getValue() {
        return this.value;
    }

    public int getLicenseLevel() {return this.licenseLevel; }

    /**
     * Only license level 4 allows 30 profiles, so VectorX gets 30 and UNKNOWN gets 1.
     */
    public int getProfileLimit() {
        return licenseLevel == 4 ? 30 : 1;
    }

    /**
     * Matches a case-insensitive prefix in declaration order; for example, "vss 1234" gives
     * VectorX. Null, empty and unmatched names give UNKNOWN.
     */
    public static ABVectronixType fromName(String name){
        if (name == null || name.isEmpty())
            return ABVectronixType.UNKNOWN;

        for(ABVectronixType type : ABVectronixType.values() ){
            if(name.toLowerCase().startsWith( type.displayName.toLowerCase() ) ){ return type; }
        }
        return UNKNOWN;
    }

    @Override
    public boolean canSendLatitude() {
        return true;
    }

    @Override
    public boolean canSendAzimuth() {
        return false;
    }

    @Override
    public boolean canSendInclination() {
        return false;
    }

    @Override
    public boolean canStreamWind() {
        return false;
    }

    @Override
    public boolean canStreamSolution() {
        return false;
    }

    @Override
    public boolean hasTempSensor() {
        return true;
    }

    @Override
    public boolean hasPressureSensor() {
        return true;
    }

    @Override
    public boolean hasHumiditySensor() {
        return true;
    }

    @Override
    public boolean hasAzimuthSensor() {
        return true;
    }

    @Override
    public boolean hasInclinationSensor() {
        return true;
    }

    @Override
    public boolean canOverrideTemp() {
        return true;
    }

    @Override
    public boolean canOverridePressure() {
        return true;
    }

    @Override
    public boolean canOverrideHumidity() {
        return true;
    }

    @Override
    public boolean hasWindspeed2() {
        return true;
    }

    @Override
    public boolean canRemoteControl() { return true; }
}
