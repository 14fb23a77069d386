/*
 * Runs SolverService.CalculateBallistics and calculateWezBallistics for one rifle profile under a
 * standard atmosphere and checks the shape of each Solution: elevation near zero at the zero range
 * and more negative beyond it, windage growing with wind, spin drift following the twist sign and
 * the switch, and hit probability falling with range. setUp rebuilds the PreferencesManager on the
 * Robolectric application and forces the wind type and the correction switches on, because these
 * are static Preferences fields that other tests can change. The solver leaves its inputs in the
 * shared ABCore.corem, which one test reads.
 */
package com.telradex.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.ConfidenceLevel;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The solver loads a profile and an environment into the shared core and reads the result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SolverServiceTest {
    /**
     * Recreated in setUp before each test, so the twist sign flipped in the spin drift test does
     * not carry over.
     */
    private GunProfile gp;

    @Before
    public void setUp() {
        // Clearing both singletons first keeps state from an earlier test out of the new
        // PreferencesManager.
        Preferences.instance = null;
        PreferencesManager.setInstance(null);
        new PreferencesManager(RuntimeEnvironment.getApplication());
        Preferences.wind_type = Preferences.WIND_DOF;
        Preferences.sd_on = 1;
        Preferences.adj_on = 1;
        Preferences.hcor_on = 1;
        // The default profile: .308 175 gr, G1 0.475, 2600 fps, zeroed at 100 yd.
        gp = new GunProfile();
        gp.zr = 100.0;
    }

    private static Environment env(double windMph) {
        Environment e = new Environment();
        // 59 °F and 29.92 inHg are the standard sea-level atmosphere.
        e.temperature = 59.0;
        e.pressure = 29.92;
        e.humidity = 50.0;
        e.windspeed = windMph;
        e.winddirection = 90.0;
        return e;
    }

    @Test
    public void zeroedProfileNeedsNoElevationAtItsZeroAndMoreFurtherOut() {
        Solution atZero = SolverService.CalculateBallistics(gp, 100.0, env(0.0));
        assertEquals(0.0, atZero.elevation, 0.05);
        Solution at500 = SolverService.CalculateBallistics(gp, 500.0, env(0.0));
        Solution at800 = SolverService.CalculateBallistics(gp, 800.0, env(0.0));
        assertTrue(at500.elevation < -2.0);
        assertTrue(at800.elevation < at500.elevation);
        assertTrue(at800.tof > at500.tof && at800.velocity < at500.velocity);
        // Energy is checked against SolverService.getEnergy for the same velocity and bullet
        // weight, to within 1.
        assertEquals(SolverService.getEnergy(at800.velocity, gp.bw), at800.energy, 1.0);
        // With a 100 yd zero the path peaks above the line of sight short of the zero.
        assertTrue(at800.maxOrd + " in at " + at800.maxOrdRange, at800.maxOrd > 0.0 && at800.maxOrd < 1.0
                && at800.maxOrdRange > 20.0 && at800.maxOrdRange < 100.0);
        // The core stays loaded for the calibration calls that follow.
        assertEquals(800.0, ABCore.corem.maxr, 0.0);
        assertEquals(gp.bc, ABCore.corem.bc, 0.0);
    }

    @Test
    public void moreWindNeedsMoreWindage() {
        double w5 = Math.abs(SolverService.CalculateBallistics(gp, 600.0, env(5.0)).windage);
        double w15 = Math.abs(SolverService.CalculateBallistics(gp, 600.0, env(15.0)).windage);
        // Tripling the wind from 5 to 15 mph is expected to more than 2.5 times the windage, which
        // leaves room for a response that is not quite linear.
        assertTrue(w5 > 0.2 && w15 > w5 * 2.5);
    }

    @Test
    public void spinDriftFollowsTheSwitchAndTwistDirection() {
        Preferences.sd_on = 1;
        double right = SolverService.CalculateBallistics(gp, 800.0, env(0.0)).spinDrift;
        gp.bt = -gp.bt;
        double left = SolverService.CalculateBallistics(gp, 800.0, env(0.0)).spinDrift;
        assertTrue(right != 0.0);
        assertEquals(-right, left, 1e-9);
        Preferences.sd_on = 0;
        assertEquals(0.0, SolverService.CalculateBallistics(gp, 800.0, env(0.0)).spinDrift, 0.0);
    }

    @Test
    public void hitProbabilityFallsWithRange() {
        double[] conf = ConfidenceLevel.getConfidenceLevelArray(ConfidenceLevel.CONFIDENCE_LEVEL_MEDIUM);
        double[] size = {12.0, 12.0};
        // The first pass compares against 101, so each later range must give a lower pHit than the
        // range before it.
        double last = 101.0;
        for (double r : new double[]{200.0, 500.0, 900.0}) {
            Solution s = SolverService.CalculateBallistics(gp, r, env(5.0));
            s = SolverService.calculateWezBallistics(gp, env(5.0), r, conf, Preferences.TARGET_RECTANGLE, size, s);
            assertTrue(s.pHit > 0.0 && s.pHit < last);
            // The vertical uncertainty array is expected to keep the same length at every range.
            assertEquals(11, s.verticalUncertaintyData.length);
            last = s.pHit;
        }
    }
}
