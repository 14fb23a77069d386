/*
 * Describes the Leica rangefinder models and what each can do. fromName maps an advertised device
 * name to a constant by case-insensitive prefix, and that constant then answers the
 * ABDeviceSensorHandler questions. Every model reports temperature, pressure, humidity,
 * inclination and azimuth sensors, and accepts temperature and pressure overrides and latitude.
 * None accepts humidity overrides, inclination or azimuth, and none streams solutions or wind.
 */
package com.telradex.common.bluetooth.devices.leica;

import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABLeicaType implements ABDeviceSensorHandler {

    /**
     * Every constant carries value 0, so getValue cannot tell models apart; GPROAB alone has
     * license level 5, the rest 2.
     */
    UNKNOWN(0, "UNKNOWN",2),
    GPRO32(0,"GPRO32",2),
    GPRO42(0,"GPRO42",2),
    GPRO56(0,"GPRO56",2),
    GPROAB(0,"GPROAB",5),
    GPROSE(0,"GPROSE",2),
    CRFPRO(0,"CRFPRO",2),
    GEOPRO(0,"GEOPRO",2),
    GEOVID(0,"GEOVID",2),;
    private final String displayName;
    private final int value;
    private final int licenseLevel;


    ABLeicaType(int value, String displayName, int license) {
        this.displayName = displayName;
        this.value = value;
        this.licenseLevel = license;
    }


    @Override
    public String toString() {
        return displayName;
    }

    public int getValue() {
        return value;
    }
    public int getLicenseLevel() {
        return licenseLevel;
    }

    /**
     * Only a level of exactly 4 yields 30 profiles; since Leica levels are 2 or 5, every constant
     * here returns 1.
     */
    public int getProfileLimit() {
        if( licenseLevel == 4)
            return 30;
        else
            return 1;
    }

    /**
     * Walks the constants in declaration order and returns the first whose display name is a
     * case-insensitive prefix of the input, e.g. "GproAB-123" gives GPROAB; null, empty or
     * unmatched names give UNKNOWN.
     */
    public static ABLeicaType fromName(String object) {

        //check one model
        if (object != null && !object.isEmpty()) {
            for (ABLeicaType t : ABLeicaType.values()) {

                if( object.toLowerCase().startsWith(t.displayName.toLowerCase() ))
                    return t;
            }
        }
        return UNKNOWN;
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
    public boolean hasInclinationSensor() {
        return true;
    }

    @Override
    public boolean hasAzimuthSensor() {
        return true;
    }

    @Override
    public boolean canRemoteControl() {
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
        return false;
    }

    @Override
    public boolean canSendInclination() {
        return false;
    }

    @Override
    public boolean canSendAzimuth() {
        return false;
    }

    @Override
    public boolean canSendLatitude() {
        return true;
    }

    @Override
    public boolean canStreamSolution() {
        return false;
    }

    @Override
    public boolean canStreamWind() {
        return false;
    }

    @Override
    public boolean hasWindspeed2() {
        return false;
    }
}
