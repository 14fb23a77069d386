/*
 * Lists the mil rangefinder models, keyed by the name prefix a device advertises. Each constant
 * carries a license level, an unlock coefficient group and a solution-streaming flag. fromName
 * picks the constant, and ABMilDevice feeds getUnlock into its unlock-code hash. The capability
 * methods report full sensor, override and send support; solution streaming is on for WILCOX only,
 * and there is no wind streaming and no second wind speed.
 */
package com.telradex.common.bluetooth.devices.mil;

import com.telradex.common.bluetooth.devices.ABDeviceSensorHandler;

public enum ABMilType implements ABDeviceSensorHandler {
    /**
     * Names are matched as prefixes, so PAL is found by "LRF" and WILCOX by "WX"; RAL shares the
     * MARS coefficients and SPEAR shares PAL's.
     */
    UNKNOWN(0, "UNKNOWN",2,ABMilUnlock.DEFAULT,false),
    MARS(0,"MARS",4,ABMilUnlock.MARS,false),
    RAL(0,"RAL",4,ABMilUnlock.MARS,false),
    PAL(0,"LRF",4,ABMilUnlock.PAL,false),
    SPEAR(0,"SPEAR",4,ABMilUnlock.PAL,false),
    FN(0,"FN",4,ABMilUnlock.FN,false),
    WMM(0,"WMM",4,ABMilUnlock.WMM,false),
    RSHUD(0,"RSHUD",4,ABMilUnlock.RSHUD,false),
    PT(0,"PT",4,ABMilUnlock.PT,false),
    PLRF(0,"PLRF",4,ABMilUnlock.PLRF,false),
    WILCOX(0,"WX",4,ABMilUnlock.WILCOX,true),;

    private final String displayName;
    private final int value;
    private final int licenseLevel;
    private final ABMilUnlock unlock;
    private final boolean canStreamSolution;

    ABMilType(int value, String displayName, int license,ABMilUnlock unlock,boolean canStreamSolution) {
        this.displayName = displayName;
        this.value = value;
        this.licenseLevel = license;
        this.unlock = unlock;
        this.canStreamSolution = canStreamSolution;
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
     * Level 4 gives 30 profiles and anything else gives 1, so every constant except UNKNOWN (level
     * 2) gives 30.
     */
    public int getProfileLimit() {
        if( licenseLevel == 4)
            return 30;
        else
            return 1;
    }

    /**
     * The first case-insensitive prefix match in declaration order wins, e.g. "Spear-77" gives
     * SPEAR; null, empty or unmatched names give UNKNOWN.
     */
    public static ABMilType fromName( String o ) {


        //check one model
        if (o != null && !o.isEmpty()) {
            for (ABMilType t : ABMilType.values()) {

                    if( o.toLowerCase().startsWith(t.displayName.toLowerCase() ))
                        return t;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns a new five-element array on each call, read by ABMilDevice.getUnlockCode as uc[0] to
     * uc[4]; MARS, FN, WILCOX and PT share one set, and DEFAULT falls to the all-ones branch.
     */
    public int[] getUnlock() {
        switch (unlock) {
            case MARS:
            case FN:
            case WILCOX:
            case PT:
                return new int[] {14, 21, 5, 327,3};
            case PAL:
                return new int[] {13, 21, 5, 365,3};
            case WMM:
                return new int[] {16, 33, 9, 777,3};
            case RSHUD:
                return new int[] {34, 11, 7, 570,3};
            case PLRF:
                return new int[] {3, 6, 9, 12,5};
            default:
                return new int[] {1, 1, 1, 1, 1};
        }
    }

    @Override
     public boolean canStreamSolution() {
        return canStreamSolution;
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
        return true;
    }

    @Override
    public boolean canSendInclination() {
        return true;
    }

    @Override
    public boolean canSendAzimuth() {
        return true;
    }

    @Override
    public boolean canSendLatitude() {
        return true;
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
