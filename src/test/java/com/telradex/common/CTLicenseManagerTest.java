/*
 * Drives CTLicenseManager through the static solver, firebase and subscription level fields in
 * Preferences and checks the combined level and the tier predicates. reset() zeroes all three
 * after each test because the fields are shared statics that would otherwise leak into the next
 * test.
 */
package com.telradex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CTLicenseManagerTest {
    @After
    public void reset() {
        Preferences.solver_level = 0;
        Preferences.firebase_level = 0;
        Preferences.subscription_level = 0;
    }

    @Test
    public void highestSourceWinsAndThresholdsApply() {
        Preferences.solver_level = 3;
        assertEquals(3, CTLicenseManager.getLicenseLevel());
        assertTrue(CTLicenseManager.isAbSportsmantOrGreater());
        assertFalse(CTLicenseManager.isABEliteOrGreater());

        Preferences.subscription_level = Preferences.SUBSCRIPTION_PRO;
        // With solver 3 and SUBSCRIPTION_PRO, the result 5 shows that the higher source wins.
        assertEquals(5, CTLicenseManager.getLicenseLevel());
        assertTrue(CTLicenseManager.isABProOrGreater());
    }

    @Test
    public void rawIndicesTranslateAndUnknownFallsToUltralight() {
        Preferences.firebase_level = 1;
        // getFirebaseLevel() translates raw index 1 to level 4, while getFirebaseLevel(false)
        // returns the raw value.
        assertEquals(4, CTLicenseManager.getFirebaseLevel());
        assertEquals(1, CTLicenseManager.getFirebaseLevel(false));
        Preferences.firebase_level = 7;
        Preferences.subscription_level = 9;
        // Out-of-range indices 7 and 9 are expected to give level 2, the Ultralight tier.
        assertEquals(2, CTLicenseManager.getLicenseLevel());
        assertTrue(CTLicenseManager.isAbUltralightOrGreater());
        assertFalse(CTLicenseManager.isAbSportsmantOrGreater());
    }
}
