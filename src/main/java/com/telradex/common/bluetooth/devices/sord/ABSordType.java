/*
 * Lists the supported rangefinder models. Each model has a numeric code, a display name used to
 * match device names, and a license level that sets its profile limit. fromInt and fromString map
 * codes and names back to a constant and fall back to UNKNOWN. requiresPinCode applies fromString
 * to the connected rangefinder's name. Every model gives the same sensor and capability answers.
 */
package com.telradex.common.bluetooth.devices.sord;

import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABSordType implements ABDeviceSensorHandler {
    UNKNOWN(0, "UNKNOWN", 2),
    LAB10_2000R1(1,"LAB10", 2),
    LA050_2000R1(2,"LA050", 2),
    MLRF_2000R5(3,"MLRF", 2),
    BLRF_3000R7(4,"BLRF", 2),
    LMB10_3000R7(5,"LMB10", 2),
    LMB20_2000R7(6,"LMB20", 2),
    LR040_1600H2(7,"LR040", 2),
    LR040_2400R4(8,"OTX", 2),
    LR050_2700R7(9,"LR050", 2),
    LS540_2000R7_LS540(10,"LS540", 2),
    LS540_2000R7_SCRF(11,"SCRF", 2),
    /**
     * Shares the name 'OTX' with LR040_2400R4, which comes first in the list, so fromString never
     * returns this constant.
     */
    LS540_2000R7_OTX(12,"OTX", 2),
    WMLRFire4000(13,"WMLRF", 2),
    /**
     * This is the only model at license level 4, which gives it the 30-profile limit instead of 3.
     */
    NEWCON_OPTIK(14,"NEWCON", 4),
    MAVEN(15,"MAVEN", 3);

    private final String displayName;
    private final int value;
    private final int licenseLevel;


    ABSordType(int value, String displayName, int licenseLevel) {
        this.displayName = displayName;
        this.value = value;
        this.licenseLevel = licenseLevel;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public int getValue() {
        return value;
    }

    public int getLicenseLevel(){
        return licenseLevel;
    }

    public int getProfileLimit(){
        if(licenseLevel == 4) return 30;
        else return 3;
    }

    /**
     * Scans the constants in declaration order. An unmatched code, such as 99, returns UNKNOWN.
     */
    public static ABSordType fromInt(int value){
        for ( ABSordType level : ABSordType.values() ) {
            if( level.getValue() == value ){
                return level;
            }
        }
        return ABSordType.UNKNOWN;
    }

    /**
     * Matches when the lowercased input starts with a lowercased display name, and the first match
     * in declaration order wins. For example, 'mlrf 123' gives MLRF_2000R5. UNKNOWN is checked
     * first, so input starting with 'unknown' returns it. A null input throws inside the try and
     * also yields UNKNOWN.
     */
    public static ABSordType fromString(String value){
            try {
                for (ABSordType level : ABSordType.values()) {
                    String rfName = value.toLowerCase();
                    String testname = level.toString().toLowerCase();
                    if (rfName.startsWith(testname)) {
                        return level;
                    }
                }
            }catch(Exception e) {}
        return ABSordType.UNKNOWN;
    }

    /**
     * These capability answers are constants, identical for every model; inclination is the only
     * sensor reported as present.
     */
    @Override
    public boolean hasAzimuthSensor() {
        return false;
    }

    @Override
    public boolean hasInclinationSensor() {
        return true;
    }

    @Override
    public boolean hasTempSensor() {
        return false;
    }

    @Override
    public boolean hasPressureSensor() {
        return false;
    }

    @Override
    public boolean hasHumiditySensor() {
        return false;
    }

    @Override
    public boolean hasWindspeed2() {
        return false;
    }

    @Override
    public boolean canSendLatitude() { return true; }

    @Override
    public boolean canSendAzimuth() { return true; }

    @Override
    public boolean canSendInclination() { return false; }

    @Override
    public boolean canOverrideHumidity() { return true; }

    @Override
    public boolean canOverridePressure() { return true; }

    @Override
    public boolean canOverrideTemp() { return true; }

    @Override
    public boolean canRemoteControl() { return true; }

    @Override
    public boolean canStreamWind() {
        return false;
    }

    @Override
    public boolean canStreamSolution() {
        return false;
    }

    /**
     * Depends only on the connected rangefinder's name, not on the constant it is called on. It
     * returns true when that name resolves to code 13, 14 or 15.
     */
    public boolean requiresPinCode()
    {
        if( ABSordType.fromString(BluetoothLeService.rangefinderName).getValue() == 13 )// WMLRFire4000 = 13
            return true;
        else if( ABSordType.fromString(BluetoothLeService.rangefinderName).getValue() == 14 )// NEWCON OPTIK = 14
            return true;
        else if( ABSordType.fromString(BluetoothLeService.rangefinderName).getValue() == 15 )// Maven = 15
            return true;
        return false;
    }
};
