package com.telradex.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telradex.common.Preferences;

import org.junit.Test;

/** The trajectory core and the hit probability model, run directly. */
public class CoreTest {
    /** A .308 175 gr load (G1 0.475, 2650 fps) zeroed at 100 yd, 2 in sight height, no wind. */
    private static abm_core core(double range, double windMph) {
        abm_core c = new abm_core();
        c.abm_init_ballistics();
        c.abm_varset = 1;
        c.zr = 100.0;
        c.maxr = range;
        c.ws = windMph;
        c.wd = 90.0;
        c.hum = 50.0;
        c.zFAR = 0.0;
        assertEquals(1, c.abm_calc_ballistics());
        return c;
    }

    @Test
    public void trajectoryDropsWithRangeAndIsZeroedAtZeroRange() {
        assertEquals(0.0, core(100.0, 0.0).elevation, 0.05);
        abm_core c300 = core(300.0, 0.0), c600 = core(600.0, 0.0), c1000 = core(1000.0, 0.0);
        // Below the line of sight beyond the zero, so the elevation (mils) is negative and grows.
        assertTrue(c300.elevation < -0.5);
        assertTrue(c600.elevation < c300.elevation);
        assertTrue(c1000.elevation < c600.elevation);
        assertTrue(c1000.drpin < c600.drpin && c600.drpin < c300.drpin);
        // A .308 at 1000 yd needs roughly 9-12 mils and takes well over a second.
        assertTrue(c1000.elevation > -13.0 && c1000.elevation < -8.0);
        assertTrue(c1000.tof > 1.2 && c1000.tof < 2.0);
        assertTrue(c1000.velocity < c300.velocity && c300.velocity < 2650.0);
    }

    @Test
    public void windDriftGrowsWithWindSpeed() {
        double w5 = Math.abs(core(600.0, 5.0).windage);
        double w10 = Math.abs(core(600.0, 10.0).windage);
        double w20 = Math.abs(core(600.0, 20.0).windage);
        assertTrue(w5 > 0.2);
        assertTrue(w10 > w5 * 1.7 && w20 > w10 * 1.7);
    }

    private static double pHit(double width, double height, double windError) {
        abm_core c = core(600.0, 5.0);
        wez_calc w = new wez_calc();
        w.error_wind = windError;
        w.error_mv = 15.0;
        w.error_range = 10.0;
        w.error_temp = 3.0;
        w.error_pressure = 0.15;
        w.error_humidity = 5.0;
        w.error_inc = 3.0;
        w.error_az = 15.0;
        w.error_lat = 1.0;
        w.error_dragFactor = 0.02;
        w.error_rifle = 1.0;
        w.target_dim1 = width;
        w.target_dim2 = height;
        int saved = Preferences.target_type;
        Preferences.target_type = Preferences.TARGET_RECTANGLE;
        try {
            return w.abm_compute_probability_hit(c);
        } finally {
            Preferences.target_type = saved;
        }
    }

    @Test
    public void largerTargetIsHitMoreOften() {
        double small = pHit(6.0, 6.0, 2.5), large = pHit(24.0, 24.0, 2.5);
        assertTrue(small > 0.0 && small < large);
        assertTrue(large <= 1.0);
    }

    @Test
    public void aSourceWithoutUncertaintyLeavesTheHitProbabilityANumber() {
        // a Custom confidence level may hold 0 for any source
        double p = pHit(12.0, 12.0, 0.0);
        assertTrue(String.valueOf(p), p > 0.0 && p <= 1.0);
    }
}
