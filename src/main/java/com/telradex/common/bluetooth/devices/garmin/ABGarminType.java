/*
 * Lists the supported device models, each with a numeric ID matched by fromInt, a display name
 * returned by toString, and a license level that decides the profile limit.
 */
package com.telradex.common.bluetooth.devices.garmin;

public enum ABGarminType {
    UNKNOWN(0,"UNKNOWN",2),
    Tactix8(1,"Garmin Tactix 8",4);

    private final int value;
    private final String displayName;
    private final int licenseLevel;
    private ABGarminType(int value, String displayName, int licenseLevel) { this.displayName = displayName; this.value = value; this.licenseLevel = licenseLevel;  }
    @Override
    public String toString() { return this.displayName; }
    public int getValue() {return value;}
    public int getLicenseLevel() { return licenseLevel;}

    /**
     * License level 4 allows 30 profiles and every other level allows 3, so Tactix8 gets 30 and
     * UNKNOWN (level 2) gets 3.
     */
    public int getProfileLimit()
    {
        int limit;
        switch (licenseLevel)
        {
            case 4:
                limit = 30;
                break;
            default:
                limit = 3;
        }
        return limit;
    }

    /**
     * A linear search over values(); an unmatched ID such as 7 returns UNKNOWN rather than null.
     */
    public static ABGarminType fromInt(int value) {
        ABGarminType[] types = ABGarminType.values();
        for (ABGarminType type : types) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UNKNOWN; //unsupported
    }

}
