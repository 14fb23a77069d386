/*
 * Checks the Convert singleton's length, temperature, pressure, angle and click conversions and
 * its text parsing against fixed values, several by converting there and back to bound the
 * rounding.
 */
package com.telradex.common.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTest {
    private static final Convert C = Convert.INSTANCE;

    @Test
    public void lengthsTemperaturesAndPressuresConvertBothWays() {
        assertEquals(328.08399, C.meters2feet(100.0), 1e-5);
        assertEquals(100.0, C.feet2meters(C.meters2feet(100.0)), 1e-4);
        // 100 m is 109.36 yd, expected here as the whole number 109.
        assertEquals(109, C.meters2yards(100.0));
        assertEquals(91.44, C.yards2meters(100.0), 1e-9);
        assertEquals(15.0, C.fahr2celsius(59.0), 1e-5);
        assertEquals(59.0, C.celsius2fahr(15.0), 1e-9);
        assertEquals(5.0, C.fahr2celsius_diff(9.0), 1e-5);
        assertEquals(1013.0912, C.inhg2hpa(29.92), 1e-4);
        assertEquals(29.92, C.hpa2inhg(C.inhg2hpa(29.92)), 1e-3);
        assertEquals(11.34, C.gr2gm(175.0), 1e-2);
        assertEquals(25.4, C.mils2mm(1000.0), 1e-9);
    }

    @Test
    public void anglesAndClicks() {
        assertEquals(3.43775, C.mils2moas(1.0), 1e-9);
        assertEquals(1.0, C.moas2mils(3.43775), 1e-9);
        // 1 mil is 3.43775 MOA, or 13.75 quarter-MOA clicks, and is expected as the whole count
        // 14.
        assertEquals(14.0, C.mils2cl4pmoa(1.0), 0.0);
        assertEquals(10.0, C.mils2cl10pmil(1.0), 0.0);
        assertEquals(2.90888, C.inches2mils(10.47, 100.0), 1e-4);
        assertEquals(10.47 * 10, C.mils2inches(2.908882, 1000.0), 1e-3);
        assertEquals(1.25, C.quarterRound(1.13), 0.0);
    }

    @Test
    public void textParsingKeepsDigitsSignAndPoint() {
        assertEquals(12.5, C.toDouble("12.5 m"), 0.0);
        // Text with two decimal points is expected to parse to 0 rather than throw.
        assertEquals(0.0, C.toDouble("1.2.3"), 0.0);
        // toInt is expected to drop the fraction of -2.9, giving -2 rather than -3.
        assertEquals(-2, C.toInt("-2.9"));
        assertEquals(0.0, C.beaufort2mph(0), 0.0);
        assertEquals(15.5, C.beaufort2mph(4), 0.0);
    }
}
