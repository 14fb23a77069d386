/*
 * Checks that FieldFormatter shows values and FieldGrabber reads them back within the display
 * precision, first in the imperial units set in setUp and then after metric() switches every unit
 * choice. assertRoundTrips writes each CASES value into one TextView and reads it back with and
 * without the original value. Other tests cover plain formatting, unit labels, raw numbers and
 * scope holds with a direction. Unit choices go through a PreferencesManager rebuilt in setUp, and
 * the conversions read them, so units must be set before formatting.
 */
package com.telradex.common.units;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Values shown by FieldFormatter and read back by FieldGrabber, in imperial and metric units. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FieldFormatterTest {
    private Context ctx;
    /**
     * Rebuilt in setUp for each test; the tests change unit choices only through it.
     */
    private PreferencesManager pm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Preferences.instance = null;
        PreferencesManager.setInstance(null);
        pm = new PreferencesManager(ctx);
        Preferences.range = 500.0;
        // Unit choices are static and outlive a test, so each test starts from imperial.
        pm.setRangeUnits(Units.YARDS);
        pm.setMVUnits(Units.MV_FPS);
        pm.setDimUnits(Units.DIM_IN);
        pm.setBWUnits(Units.BW_GR);
        pm.setTempUnits(Units.TEMP_F);
        pm.setAltUnits(Units.ALT_FT);
        pm.setWindSpeedUnits(Units.MPH);
        pm.setPressureUnits(Units.PRES_INHG);
        pm.setEnergyUnits(Units.ENERGY_FTLB);
        pm.setScopeUnits(Units.MILS);
    }

    /**
     * Switches every unit that setUp set to imperial, with the scope units going from mils to MOA,
     * so one call moves a test fully to metric.
     */
    private void metric() {
        pm.setRangeUnits(Units.METERS);
        pm.setMVUnits(Units.MV_MPS);
        pm.setDimUnits(Units.DIM_CM);
        pm.setBWUnits(Units.BW_GM);
        pm.setTempUnits(Units.TEMP_C);
        pm.setAltUnits(Units.ALT_M);
        pm.setWindSpeedUnits(Units.KPH);
        pm.setPressureUnits(Units.PRES_MBAR);
        pm.setEnergyUnits(Units.ENERGY_JOULES);
        pm.setScopeUnits(Units.MOA);
    }

    /** Internal value, field type and the display step that bounds the round-trip error. */
    private static final double[][] CASES = {
            {500.0, FieldGrabber.FIELD_RANGE, 0.6},
            {2650.0, FieldGrabber.FIELD_MV, 1.7},
            {0.308, FieldGrabber.FIELD_BD, 0.001},
            {175.0, FieldGrabber.FIELD_BW, 0.1},
            {59.0, FieldGrabber.FIELD_TEMP, 0.9},
            {5280.0, FieldGrabber.FIELD_ALT, 1.7},
            {10.0, FieldGrabber.FIELD_WINDSPEED, 0.1},
            {29.92, FieldGrabber.FIELD_PRESSURE, 0.003},
            {2.0, FieldGrabber.FIELD_GP, 0.01},
            {2700.0, FieldGrabber.FIELD_ENERGY, 0.8},
            {9.0, FieldGrabber.FIELD_TEMPDIFF, 0.06},
            {2.35, FieldGrabber.FIELD_EL_RAW, 0.01},
    };

    /**
     * The third CASES column is the tolerance. For example, 500 yd in metric shows as 457 m and
     * reads back as 457 / 0.9144 = 499.78 yd, which is within 0.6.
     */
    private void assertRoundTrips() {
        TextView tv = new TextView(ctx);
        for (double[] c : CASES) {
            // CASES holds the field type as a double, so it is cast back to int here.
            int ft = (int) c[1];
            FieldFormatter.Update(tv, c[0], ft);
            assertEquals("field " + ft + " shown as " + tv.getText(), c[0], FieldGrabber.GetValue(tv, ft), c[2]);
            // Unchanged text gives the original value back exactly.
            assertEquals(c[0], FieldGrabber.GetValue(tv, ft, c[0]), 0.0);
        }
        // Entry fields for a temperature uncertainty (47) are read back as FIELD_TEMPDIFF.
        FieldFormatter.Update(tv, 5.0, 47);
        assertEquals(5.0, FieldGrabber.GetValue(tv, FieldGrabber.FIELD_TEMPDIFF), 0.06);
    }

    @Test
    public void imperialValuesRoundTrip() {
        assertRoundTrips();
        assertEquals("500", FieldFormatter.Format(500.0, FieldGrabber.FIELD_RANGE));
        // FormatWithUnits joins the number and the unit label with a space.
        assertEquals("500 yd", FieldFormatter.FormatWithUnits(500.0, FieldGrabber.FIELD_RANGE));
        assertEquals("fps", FieldFormatter.FormatUnits(FieldGrabber.FIELD_MV));
    }

    @Test
    public void metricValuesRoundTripAndFollowTheUnitChoice() {
        metric();
        assertRoundTrips();
        // 500 yd is 457.2 m, shown with no decimals as 457; 59 °F is 15 °C.
        assertEquals("457", FieldFormatter.Format(500.0, FieldGrabber.FIELD_RANGE));
        assertEquals("m", FieldFormatter.FormatUnits(FieldGrabber.FIELD_RANGE));
        assertEquals("15", FieldFormatter.Format(59.0, FieldGrabber.FIELD_TEMP));
        assertEquals("\u00b0C", FieldFormatter.FormatUnits(FieldGrabber.FIELD_TEMP));
        // Convert gives the converted number without text formatting: 29.92 inHg is 1013.09 mbar,
        // checked to within 0.05.
        assertEquals(1013.1, FieldFormatter.Convert(29.92, FieldGrabber.FIELD_PRESSURE), 0.05);
        // With 1 as the second argument, the BC label is expected to read G7.
        assertEquals("G7", FieldFormatter.FormatUnits(FieldGrabber.FIELD_BC, 1));
    }

    @Test
    public void rawNumbersShowTheDecimalsTheyHave() {
        // The float 0.02f widens to about 0.0199999996, yet it is expected to show as 0.02, so the
        // decimals shown follow the value as written, not its binary expansion.
        assertEquals("3", FieldFormatter.Format(3, FieldGrabber.FIELD_RAWINT));
        assertEquals("0.02", FieldFormatter.Format(0.02f, FieldGrabber.FIELD_RAWINT));
        assertEquals("0.287", FieldFormatter.Format(0.287, FieldGrabber.FIELD_RAWINT));
    }

    @Test
    public void holdsShowInScopeUnitsWithDirection() {
        metric();
        TextView tv = new TextView(ctx);
        // 2 mils held up is 6.88 MOA; letter holds show the magnitude and U, signed holds the sign.
        FieldFormatter.Update(tv, -2.0, FieldGrabber.FIELD_EL, false, true, 500.0);
        assertEquals("6.88 U", tv.getText().toString());
        FieldFormatter.Update(tv, -2.0, FieldGrabber.FIELD_EL, true, true, 500.0);
        assertEquals("-6.88", tv.getText().toString());
        // 0.5 mils is 1.719 MOA, shown to one decimal as 1.7, with the L suffix expected for this
        // positive windage.
        FieldFormatter.Update(tv, 0.5, FieldGrabber.FIELD_WD, false, false, 500.0);
        assertEquals("1.7 L", tv.getText().toString());
        // An entry field with a plain format reads back in mils.
        FieldFormatter.Update(tv, 2.0, FieldGrabber.FIELD_EL, "%.2f", 500.0);
        assertEquals(2.0, FieldGrabber.GetValue(tv, FieldGrabber.FIELD_EL), 0.005);
        // A negative hold keeps its sign through the plain format.
        FieldFormatter.Update(tv, -2.0, FieldGrabber.FIELD_EL, "%.2f", 500.0);
        assertEquals(-2.0, FieldGrabber.GetValue(tv, FieldGrabber.FIELD_EL), 0.005);
        assertEquals("MOA", FieldFormatter.FormatUnits(FieldGrabber.FIELD_EL));
        // Quarter-MOA clicks: 2 mils is 6.8755 MOA, or 27.5 clicks, and is expected as the whole
        // click 28.
        pm.setScopeUnits(Units.CL4PMOA);
        assertEquals(28.0, FieldFormatter.Convert(2.0, FieldGrabber.FIELD_EL), 0.0);
    }
}
