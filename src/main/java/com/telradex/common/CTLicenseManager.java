/*
 * Works out one integer license level from three stored preference values and answers threshold
 * questions against it. getLicenseLevel combines them, and each OrGreater check compares that
 * level, or a level passed in, with a fixed minimum.
 */
package com.telradex.common;

public class CTLicenseManager {
    static public int getLicenseLevel() {
        // The translated firebase and subscription levels are never below 2, so this is at least 2
        // and isAbUltralightOrGreater() always returns true. Example: solver 3, raw firebase 1
        // (becomes 4), raw subscription 0 (becomes 2) gives 4, so Elite checks pass and Pro checks
        // fail.
        return Math.max(getSolverLevel(), Math.max(getFirebaseLevel(), getSubscriptionLevel()));
    }

    static public int getSolverLevel() {
        return Preferences.solver_level;
    }

    static public int getFirebaseLevel() {
        return getFirebaseLevel(true);
    }

    static public int getFirebaseLevel(boolean translate) {
        // Raw 0, 1 and 2 map to 2, 4 and 5; any other raw value, negatives included, maps to 2.
        if (translate) {
            if (Preferences.firebase_level == 0)
                return 2; //"AB Ultralight";
            if (Preferences.firebase_level == 1)
                return 4; //"AB Elite";
            if (Preferences.firebase_level == 2)
                return 5; //"AB Pro";
            return 2; //"AB Ultralight";
        }
        // Without translation the raw preference value is returned as stored.
        return Preferences.firebase_level;
    }

    static public int getSubscriptionLevel() {
        return getSubscriptionLevel(true);
    }

    static public int getSubscriptionLevel(boolean translate) {
        if (translate) {
            if (Preferences.subscription_level == 0)
                return 2; //"AB UltraLight";
            if (Preferences.subscription_level == 1)
                return 4; //"AB Elite";
            if (Preferences.subscription_level == 2)
                return 5; //"AB Pro";
            return 2; //"AB UltraLight";
        }
        return Preferences.subscription_level;
    }

    static public boolean isAbUltralightOrGreater() {
        return isAbUltralightOrGreater(CTLicenseManager.getLicenseLevel());
    }
    static public boolean isAbSportsmantOrGreater() {
        return isAbSportsmantOrGreater(CTLicenseManager.getLicenseLevel());
    }

    static public boolean isABEliteOrGreater() {
        return isABEliteOrGreater(CTLicenseManager.getLicenseLevel());
    }
    static public boolean isABProOrGreater() {
        return isABProOrGreater(CTLicenseManager.getLicenseLevel());
    }
    /**
     * Minimums rise 2, 3, 4, 5 from Ultralight through Sportsmant and Elite to Pro, so a level
     * that passes one check passes every lower one.
     */
    static public boolean isABEliteOrGreater(int licenseLevel) {
        return licenseLevel >= 4;
    }
    static public boolean isABProOrGreater(int licenseLevel) {
        return licenseLevel >= 5;
    }
    static public boolean isAbSportsmantOrGreater(int licenseLevel) {
        return licenseLevel >= 3;
    }
    static public boolean isAbUltralightOrGreater(int licenseLevel) {
        return licenseLevel >= 2;
    }

}
