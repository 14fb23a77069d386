/*
 * Lists the Kestrel models, each with a numeric id, a display label and a license level, and gives
 * one fixed set of sensor and capability answers for every constant through ABDeviceSensorHandler.
 * fromInt turns an id received from a device back into a constant. toString returns the display
 * label, and getProfileLimit derives a profile count from the license level.
 */
package com.telradex.common.bluetooth.devices.kestrel;

import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABKestrelType implements ABDeviceSensorHandler {

    /**
     * fromInt returns UNKNOWN for any id it cannot match, so an unrecognised device gets level 2
     * and a profile limit of 3.
     */
    UNKNOWN         (0x00, "UNKNOWN",           2),

    KESTREL5700SL   (0x08, "KESTREL 5700 SL",   2),
    KESTREL5600SL_B (0x09, "KESTREL 5700 SL-B", 2),

    KESTREL5700AL   (0x0a, "KESTREL 5700 AL",   4),
    KESTREL5700AL_I (0x0b, "KESTREL 5700 AL-I", 4),

    KESTREL5700AL_TUR   (0x15, "KESTREL 5700 AL-TUR", 4),

    /**
     * The ids are not in numeric order, but each id is unique, so fromInt's scan finds at most one
     * match.
     */
    KESTREL5700AL_UNKNOWN   (0x18, "KESTREL 5700 AL", 4),
    KESTREL5700SL_R         (0x16, "KESTREL 5700 SL-R", 4),
    KESTREL5700AL_R         (0x17, "KESTREL 5700 AL-R", 4),

    KESTREL5700EL   (0x1a, "KESTREL 5700 EL",   4),
    KESTREL5700XL   (0x1b, "KESTREL 5700 XL",   4),

    KESTREL5700XAL   (0x1c, "KESTREL 5700 XAL",   4),
    KESTREL5700XALSF (0x1d, "KESTREL 5700 XALSF",   4),

    KESTREL5700XWEZ (0x21, "KESTREL 5700X WEZ", 5),
    ;

    private final String displayName;
    private final int value;
    private final int licenseLevel;

    ABKestrelType(int value, String displayName, int level) {

        this.displayName = displayName;
        this.value = value;
        this.licenseLevel = level;
    }

    @Override
    public String toString() {
        return displayName;
    }
    public int getValue() {
        return value;
    }


    @Override
    public boolean hasTempSensor() {
        return true;
    }

    @Override
    public boolean hasHumiditySensor() {
        return true;
    }

    @Override
    public boolean hasPressureSensor() {
        return true;
    }

    @Override
    public boolean hasAzimuthSensor() {
        return false;
    }

    @Override
    public boolean hasInclinationSensor() {

        return false;
    }

    @Override
    public boolean hasWindspeed2() {
        return true;
    }

    @Override
    public boolean canRemoteControl() {
        return true;
    }

    @Override
    public boolean canStreamSolution() {
        return false;
    }

    @Override
    public boolean canStreamWind() {
        return true;
    }

    @Override
    public boolean canOverrideTemp() {
        return false;
    }

    @Override
    public boolean canOverrideHumidity() {
        return false;
    }

    @Override
    public boolean canOverridePressure() {
        return false;
    }

    @Override
    public boolean canSendLatitude() {
        return true;
    }

    /**
     * The send capabilities are separate from the sensor flags. A Kestrel reports no azimuth or
     * inclination sensor but still accepts those values.
     */
    @Override
    public boolean canSendAzimuth() {
        return true;
    }

    @Override
    public boolean canSendInclination() {
        return true;
    }

    public int getLicenseLevel() {return licenseLevel; }

    public int getProfileLimit() {
        // Only level exactly 4 gets 30 profiles. Level 5 (KESTREL5700XWEZ) and level 2 both fall
        // through to 3.
        if( licenseLevel == 4) return 30;
        return 3;
    }

    /**
     * This is a linear scan over values(). For example, fromInt(0x1b) returns KESTREL5700XL and
     * fromInt(0x30) returns UNKNOWN.
     */
    public static ABKestrelType fromInt(int value) {
        for (ABKestrelType e : ABKestrelType.values())
            if (e.getValue() == value)
                return e;

        return ABKestrelType.UNKNOWN;
    }
}
