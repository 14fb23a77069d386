/*
 * Turns stored values into display text for the user's chosen units in three steps: convert scales
 * the value, format picks the precision and sign style for the field type, and units returns the
 * label. The public Update, Format, FormatUnits and Convert overloads only fill in defaults and
 * pass through to these private methods. Each private method first offers its work to an optional
 * static handler, and its own switch runs only when the handler leaves the case unhandled. Unit
 * codes are resolved through FieldGrabber's getters, where null stands for the saved preference.
 */
package com.telradex.common.units;

import android.graphics.Color;
import android.widget.TextView;

import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shows an internal value (yards, inches, grains, °F, feet, mph, fps, inHg, ft-lbs, degrees and
 * mils for holds) in the units chosen in Settings. FieldGrabber reads the text back, so every
 * conversion here is the inverse of the one in FieldGrabber.GetValue for the same field type.
 * Field type 45 is a length in inches shown in the dimension units, and 47 is a temperature
 * difference (read back as FIELD_TEMPDIFF). A units argument of -1 or null means the stored
 * preference.
 */
public class FieldFormatter {
    /**
     * Codes local to this class, used in the switches alongside FieldGrabber's field codes.
     */
    public static final int FIELD_LENGTH_IN = 45;
    public static final int FIELD_TEMPDIFF_ENTRY = 47;

    // Hooks tried before the built-in rules; a result that is not handled falls through.
    public static FieldFormatterHandler formatHandler = null;
    /**
     * This hook receives the country of FieldGrabber's locale, or "" when no locale is set.
     */
    public static FieldFormatterUnitsHandler unitsHandler = null;
    /**
     * This hook receives -1 for units when the preference is meant.
     */
    public static FieldFormatterConversionHandler conversionHandler = null;

    //--------------------Update------------------------------------------
    public static void Update(TextView tv, double value, int fieldType) {
        // Uses the defaults: converted, preference units, no forced sign, two-decimal holds, and
        // range 0 so linear holds use Preferences.range.
        tv.setText(Format(value, fieldType));
    }

    public static void Update(TextView tv, double value, int fieldType, String customFormat) {
        // The custom format is applied to the converted value; an empty or null format keeps the
        // field's own precision.
        tv.setText(Format(value, fieldType, true, customFormat, -1));
    }

    public static void Update(TextView tv, double value, int fieldType, String customFormat, double range) {
        tv.setText(Format(value, fieldType, customFormat, -1, false, true, range));
    }

    public static void Update(TextView tv, double value, int fieldType, boolean showPlusMinus, boolean preciseHolds, double range) {
        // Both overloads above pass range through to the hold conversion, which matters only for
        // inch and cm scope units.
        tv.setText(Format(value, fieldType, null, -1, showPlusMinus, preciseHolds, range));
    }

    public static void UpdateUnits(TextView tv, int fieldType) {
        tv.setText(FormatUnits(fieldType));
    }

    public static void UpdateUnits(TextView tv, int fieldType, double value) {
        tv.setText(FormatUnits(fieldType, value));
    }

    public static void UpdateWithUnits(TextView tv, double value, int fieldType) {
        tv.setText(FormatWithUnits(value, fieldType));
    }

    /**
     * Colours a hit probability given in percent: 70 and up green, 40 and up orange, lower red.
     * A negative value (no probability for the target type) is grey.
     */
    public static void pHitTextColor(TextView tv, double pHit) {
        // Negative is tested first so a missing probability is grey, not red. Then 70.0 is green
        // and 69.9 is orange.
        if (pHit < 0)
            tv.setTextColor(Color.GRAY);
        else if (pHit >= 70.0)
            tv.setTextColor(Color.rgb(0x4C, 0xAF, 0x50));
        else if (pHit >= 40.0)
            tv.setTextColor(Color.rgb(0xFF, 0x98, 0x00));
        else
            tv.setTextColor(Color.rgb(0xE5, 0x39, 0x35));
    }

    //--------------------Format------------------------------------------
    public static String Format(double value, int fieldType) {
        return Format(value, fieldType, null, -1, false, true, 0.0);
    }

    public static String Format(double value, int fieldType, boolean convert, String customFormat, int units) {
        return format(value, fieldType, convert, customFormat, units, 0.0, false, true);
    }

    public static String Format(double value, int fieldType, String customFormat, int units, boolean showPlusMinus, boolean preciseHolds, double range) {
        return format(value, fieldType, true, customFormat, units, range, showPlusMinus, preciseHolds);
    }

    public static String FormatWithUnits(double value, int fieldType) {
        String u = FormatUnits(fieldType);
        String v = Format(value, fieldType);
        // A number ending in "°" already carries its unit, so the label is dropped rather than
        // doubled. Types with no label also return the number alone.
        if (u.length() == 0 || v.endsWith("\u00b0")) return v;
        // Percent and degree labels are attached without a space, e.g. "45%" and "72°F"; other
        // labels take one space, e.g. "100 yd".
        if (u.startsWith("%") || u.startsWith("\u00b0")) return v + u;
        return v + " " + u;
    }

    private static String format(double value, int fieldType, boolean convert, String customFormat, int units, double range, boolean showPlusMinus, boolean preciseHolds) {
        // A negative units code becomes null, which every FieldGrabber unit getter reads as "use
        // the stored preference".
        Integer u = (units < 0) ? null : units;
        if (formatHandler != null) {
            // The hook receives "" instead of a null custom format.
            FieldFormatterFormatResult r = formatHandler.process(value, fieldType, convert, customFormat == null ? "" : customFormat, units, range, showPlusMinus, preciseHolds);
            if (r.getHandled()) return r.getResult();
        }
        double v = convert(value, fieldType, convert, u, range);
        boolean custom = customFormat != null && customFormat.length() > 0;
        // Locale.US keeps "." as the decimal separator whatever the device language is.
        Locale l = Locale.US;

        switch (fieldType) {
            case FieldGrabber.FIELD_SCOPE:
            case FieldGrabber.FIELD_RIFLE_PRECISION:
            case FieldGrabber.FIELD_TARGET:
            case FieldGrabber.FIELD_EL_RAW:
            case FieldGrabber.FIELD_WD_RAW:
            case FieldGrabber.FIELD_EL:
            case FieldGrabber.FIELD_WD: {
                if (custom) return String.format(l, customFormat, v);
                // Without conversion the value is still in mils, so the precision is chosen for
                // mils and not for the user's scope units.
                String f = holdFormat(convert ? FieldGrabber.Companion.getScopeUnits(u) : Units.MILS, preciseHolds);
                if (fieldType == FieldGrabber.FIELD_EL_RAW || fieldType == FieldGrabber.FIELD_WD_RAW || fieldType == FieldGrabber.FIELD_TARGET)
                    return String.format(l, f, v);
                // Only the sign flag changes, e.g. "%.2f" becomes "%+.2f", so 1.234 shows as
                // "+1.23" and -1.234 as "-1.23".
                if (showPlusMinus) return String.format(l, f.replace("%", "%+"), v);
                // The letter styles show magnitude only. The letter is chosen from the stored
                // value's sign, which the hold conversion keeps, so -1.5 mils of elevation shows
                // as "1.50 U". FIELD_SCOPE and FIELD_RIFLE_PRECISION get the magnitude with no
                // letter.
                String s = String.format(l, f, Math.abs(v));
                // Letter holds: a negative elevation is held up, a negative windage right.
                if (fieldType == FieldGrabber.FIELD_EL) return s + (value < 0 ? " U" : " D");
                if (fieldType == FieldGrabber.FIELD_WD) return s + (value < 0 ? " R" : " L");
                return s;
            }
        }
        // Placed after the hold switch, so a custom format for holds never gets a direction
        // letter, while all other types take it before their own rules.
        if (custom) return String.format(l, customFormat, v);

        switch (fieldType) {
            case FieldGrabber.FIELD_RAWINT:
                // "0.####" drops trailing zeros and keeps at most four decimals: 3.0 shows as "3"
                // and 2.50 as "2.5".
                return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(l)).format(v);
            case FieldGrabber.FIELD_BD:
                // Millimetres use two decimals; inches, and the cm that every other code falls
                // back to, use three.
                return String.format(l, FieldGrabber.Companion.getDimUnits(u) == Units.DIM_MM ? "%.2f" : "%.3f", v);
            case FieldGrabber.FIELD_BW:
                return String.format(l, FieldGrabber.Companion.getBWUnits(u) == Units.BW_GR ? "%.1f" : "%.2f", v);
            case FieldGrabber.FIELD_ALT:
            case FieldGrabber.FIELD_RANGE:
            case FieldGrabber.FIELD_MV:
            case FieldGrabber.FIELD_ENERGY:
            case FieldGrabber.FIELD_HUMIDITY:
            case FieldGrabber.FIELD_TEMP:
            case FieldGrabber.FIELD_WINDDIRREL:
                return String.format(l, "%.0f", v);
            case FieldGrabber.FIELD_WINDSPEED:
            case FieldGrabber.FIELD_TEMPDIFF:
            case FIELD_TEMPDIFF_ENTRY:
                return String.format(l, "%.1f", v);
            case FieldGrabber.FIELD_PRESSURE:
                // inHg uses two decimals and mbar one, which keeps the two at a similar
                // resolution.
                return String.format(l, FieldGrabber.Companion.getPressureUnits(u) == Units.PRES_INHG ? "%.2f" : "%.1f", v);
            case FieldGrabber.FIELD_BC:
                return String.format(l, "%.3f", v);
            case FieldGrabber.FIELD_BT:
                return String.format(l, "%.2f", v);
            case FieldGrabber.FIELD_DEGREES:
                return String.format(l, "%.1f\u00b0", v);
            case FieldGrabber.FIELD_INC:
            case FieldGrabber.FIELD_ANGLE:
                // Only degrees get the "°" sign; mil and mrad values are bare numbers, and their
                // label comes from units. The _NODEGREES types never show the sign.
                if (angleUnits(fieldType) == Units.ANGLE_DEG) return String.format(l, "%.1f\u00b0", v);
                return String.format(l, "%.1f", v);
            case FieldGrabber.FIELD_INC_NODEGREES:
            case FieldGrabber.FIELD_ANGLE_NODEGREES:
                return String.format(l, "%.1f", v);
        }
        // FIELD_RAW, FIELD_GP, FIELD_MOVEMENT, 45 and any other type
        return String.format(l, "%.2f", v);
    }

    /**
     * Click units are whole clicks; for other units, precise selects two decimals and otherwise
     * one.
     */
    private static String holdFormat(int scopeUnits, boolean precise) {
        switch (scopeUnits) {
            case Units.CL2PMOA:
            case Units.CL3PMOA:
            case Units.CL4PMOA:
            case Units.CL8PMOA:
            case Units.CL10PMIL:
            case Units.CL20PMIL:
                return "%.0f";
        }
        return precise ? "%.2f" : "%.1f";
    }

    /**
     * The inclination types follow the inclination preference; every other type reaching here
     * follows the angle preference.
     */
    private static int angleUnits(int fieldType) {
        if (fieldType == FieldGrabber.FIELD_INC || fieldType == FieldGrabber.FIELD_INC_NODEGREES)
            return PreferencesManager.getInstance().getInclinationUnits();
        return PreferencesManager.getInstance().getAngleUnits();
    }

    //--------------------Units-------------------------------------------
    public static String FormatUnits(int fieldType) {
        // A value of 0 selects "G1" for FIELD_BC, "RH" for FIELD_BT and the preference scope units
        // for FIELD_TARGET.
        return units(fieldType, 0.0, null);
    }

    /**
     * value picks the label where the field needs it: the drag model (0 G1, 1 G7, else custom)
     * for FIELD_BC, the twist sign (negative is left) for FIELD_BT, and the scope unit code for
     * FIELD_TARGET.
     */
    public static String FormatUnits(int fieldType, double value) {
        return units(fieldType, value, null);
    }

    /**
     * The public callers always pass null, so the labels follow the stored preferences.
     */
    private static String units(int fieldType, double value, Integer u) {
        if (unitsHandler != null) {
            FieldFormatterUnitsResult r = unitsHandler.process(fieldType, value, FieldGrabber.Companion.getLOCALE() == null ? "" : FieldGrabber.Companion.getLOCALE().getCountry(), u);
            if (r.getHandled()) return r.getResult();
        }
        switch (fieldType) {
            case FieldGrabber.FIELD_BD:
            case FieldGrabber.FIELD_GP:
            case FIELD_LENGTH_IN:
                return dimLabel(FieldGrabber.Companion.getDimUnits(u));
            case FieldGrabber.FIELD_BT:
                // The twist direction comes from the sign: -10 gives "in LH" when dimensions are
                // in inches.
                return dimLabel(FieldGrabber.Companion.getDimUnits(u)) + (value < 0 ? " LH" : " RH");
            case FieldGrabber.FIELD_BW:
                return FieldGrabber.Companion.getBWUnits(u) == Units.BW_GR ? "gr" : "g";
            case FieldGrabber.FIELD_TEMP:
            case FieldGrabber.FIELD_TEMPDIFF:
            case FIELD_TEMPDIFF_ENTRY:
                return FieldGrabber.Companion.getTempUnits(u) == Units.TEMP_C ? "\u00b0C" : "\u00b0F";
            case FieldGrabber.FIELD_ALT:
                return FieldGrabber.Companion.getAltUnits(u) == Units.ALT_M ? "m" : "ft";
            case FieldGrabber.FIELD_WINDSPEED: {
                int w = FieldGrabber.Companion.getWindSpeedUnits(u);
                if (w == Units.MPS) return "m/s";
                if (w == Units.KPH) return "km/h";
                return "mph";
            }
            case FieldGrabber.FIELD_RANGE:
                return FieldGrabber.Companion.getRangeUnits(u) == Units.METERS ? "m" : "yd";
            case FieldGrabber.FIELD_MV:
                return FieldGrabber.Companion.getMVUnits(u) == Units.MV_FPS ? "fps" : "m/s";
            case FieldGrabber.FIELD_PRESSURE:
                return FieldGrabber.Companion.getPressureUnits(u) == Units.PRES_INHG ? "inHg" : "mbar";
            case FieldGrabber.FIELD_HUMIDITY:
                return "%";
            case FieldGrabber.FIELD_DEGREES:
            case FieldGrabber.FIELD_WINDDIRREL:
                return "\u00b0";
            case FieldGrabber.FIELD_BC:
                // The cast truncates toward zero, so 0.9 and -0.5 both give "G1", and any code
                // other than 0 or 1 gives "CDM".
                if ((int) value == 0) return "G1";
                if ((int) value == 1) return "G7";
                return "CDM";
            case FieldGrabber.FIELD_ENERGY:
                return FieldGrabber.Companion.getEnergyUnits(u) == Units.ENERGY_FTLB ? "ft-lbs" : "J";
            case FieldGrabber.FIELD_INC:
            case FieldGrabber.FIELD_INC_NODEGREES:
            case FieldGrabber.FIELD_ANGLE:
            case FieldGrabber.FIELD_ANGLE_NODEGREES: {
                int a = angleUnits(fieldType);
                if (a == Units.ANGLE_DEG) return "\u00b0";
                if (a == Units.ANGLE_MIL) return "mil";
                return "mrad";
            }
            case FieldGrabber.FIELD_TARGET:
                // A positive value is taken as an explicit scope unit code; 0 or below falls back
                // to the scope preference.
                return scopeLabel(value > 0 ? (int) value : FieldGrabber.Companion.getScopeUnits(u));
            case FieldGrabber.FIELD_SCOPE:
            case FieldGrabber.FIELD_EL:
            case FieldGrabber.FIELD_WD:
            case FieldGrabber.FIELD_EL_RAW:
            case FieldGrabber.FIELD_WD_RAW:
            case FieldGrabber.FIELD_RIFLE_PRECISION:
                return scopeLabel(FieldGrabber.Companion.getScopeUnits(u));
        }
        // An empty label makes FormatWithUnits return the number alone.
        return "";
    }

    /**
     * Any code other than inches or mm is labelled cm, matching convert, which also falls back to
     * cm.
     */
    private static String dimLabel(int dim) {
        if (dim == Units.DIM_IN) return "in";
        if (dim == Units.DIM_MM) return "mm";
        return "cm";
    }

    /**
     * Unknown codes are labelled MIL, and all six click units share the "CLICKS" label.
     */
    private static String scopeLabel(int scope) {
        switch (scope) {
            case Units.MILS: return "MIL";
            case Units.MOA: return "MOA";
            case Units.SMOAS: return "SMOA";
            case Units.INCHES: return "IN";
            case Units.CM: return "CM";
            case Units.MM: return "MM";
            case Units.CL4PMOA:
            case Units.CL2PMOA:
            case Units.CL3PMOA:
            case Units.CL8PMOA:
            case Units.CL10PMIL:
            case Units.CL20PMIL:
                return "CLICKS";
        }
        return "MIL";
    }

    //--------------------Convert-----------------------------------------
    public static double Convert(double value, int fieldType) {
        // Uses preference units, and range 0 so Preferences.range is used for linear scope units.
        return Convert(value, fieldType, true, -1, 0.0);
    }

    public static double Convert(double value, int fieldType, boolean convert, int units, double range) {
        return convert(value, fieldType, convert, units < 0 ? null : units, range);
    }

    /**
     * Internal value to display units: the inverse of FieldGrabber.GetValue. Holds keep their
     * sign; range (yards) is only used for linear scope units and falls back to
     * Preferences.range when not above 0.
     */
    private static double convert(double d, int fieldType, boolean convert, Integer units, double range) {
        if (conversionHandler != null) {
            FieldFormatterConversionResult r = conversionHandler.process(d, fieldType, convert, units == null ? -1 : units, range);
            if (r.getHandled()) return r.getResult();
        }
        switch (fieldType) {
            case FieldGrabber.FIELD_BD:
            case FieldGrabber.FIELD_GP:
            case FieldGrabber.FIELD_BT:
            // Twist keeps its sign through the length conversion, so a left-hand twist stays
            // negative in mm or cm.
            case FIELD_LENGTH_IN: {
                int dim = FieldGrabber.Companion.getDimUnits(units);
                if (dim == Units.DIM_IN) return d;
                if (dim == Units.DIM_MM) return com.telradex.common.units.Convert.INSTANCE.in2mm(d);
                return com.telradex.common.units.Convert.INSTANCE.in2cm(d);
            }
            case FieldGrabber.FIELD_BW:
                if (FieldGrabber.Companion.getBWUnits(units) == Units.BW_GR) return d;
                return com.telradex.common.units.Convert.INSTANCE.gr2gm(d);
            case FieldGrabber.FIELD_TEMP:
                if (FieldGrabber.Companion.getTempUnits(units) == Units.TEMP_C) return com.telradex.common.units.Convert.INSTANCE.fahr2celsius(d);
                return d;
            case FieldGrabber.FIELD_TEMPDIFF:
            case FIELD_TEMPDIFF_ENTRY:
                // A temperature spread has no 32° offset, so it uses its own conversion and not
                // the absolute one above.
                if (FieldGrabber.Companion.getTempUnits(units) == Units.TEMP_C) return com.telradex.common.units.Convert.INSTANCE.fahr2celsius_diff(d);
                return d;
            case FieldGrabber.FIELD_ALT:
                if (FieldGrabber.Companion.getAltUnits(units) == Units.ALT_M) return com.telradex.common.units.Convert.INSTANCE.feet2meters(d);
                return d;
            case FieldGrabber.FIELD_WINDSPEED: {
                int w = FieldGrabber.Companion.getWindSpeedUnits(units);
                if (w == Units.MPS) return com.telradex.common.units.Convert.INSTANCE.mph2mps(d);
                if (w == Units.KPH) return com.telradex.common.units.Convert.INSTANCE.mph2kmh(d);
                return d;
            }
            case FieldGrabber.FIELD_RANGE:
                if (FieldGrabber.Companion.getRangeUnits(units) == Units.METERS) return com.telradex.common.units.Convert.INSTANCE.yards2meters(d);
                return d;
            case FieldGrabber.FIELD_MV:
                if (FieldGrabber.Companion.getMVUnits(units) == Units.MV_FPS) return d;
                // Feet per second and metres per second share the feet-to-metres factor, so 2800
                // fps shows as about 853 m/s.
                return com.telradex.common.units.Convert.INSTANCE.feet2meters(d);
            case FieldGrabber.FIELD_PRESSURE:
                if (FieldGrabber.Companion.getPressureUnits(units) == Units.PRES_INHG) return d;
                // The value is converted to hPa and labelled "mbar"; the two units are equal.
                return com.telradex.common.units.Convert.INSTANCE.inhg2hpa(d);
            case FieldGrabber.FIELD_ENERGY:
                if (FieldGrabber.Companion.getEnergyUnits(units) == Units.ENERGY_FTLB) return d;
                return com.telradex.common.units.Convert.INSTANCE.ftlbs2joules(d);
            case FieldGrabber.FIELD_SCOPE:
            case FieldGrabber.FIELD_EL:
            case FieldGrabber.FIELD_WD:
            case FieldGrabber.FIELD_EL_RAW:
            case FieldGrabber.FIELD_WD_RAW:
            case FieldGrabber.FIELD_RIFLE_PRECISION:
            case FieldGrabber.FIELD_TARGET:
                // With convert false, holds stay in the stored mils, matching the mils precision
                // chosen in format.
                if (!convert) return d;
                // Only inch and cm scope units use the range, which turns an angle into a size at
                // that distance; 0 or below uses Preferences.range.
                return mils2scope(d, FieldGrabber.Companion.getScopeUnits(units), range > 0 ? range : Preferences.range);
            case FieldGrabber.FIELD_INC:
            case FieldGrabber.FIELD_INC_NODEGREES:
            case FieldGrabber.FIELD_ANGLE:
            case FieldGrabber.FIELD_ANGLE_NODEGREES: {
                int a = angleUnits(fieldType);
                if (a == Units.ANGLE_DEG) return d;
                if (a == Units.ANGLE_MIL) return com.telradex.common.units.Convert.INSTANCE.deg2mil(d);
                return com.telradex.common.units.Convert.INSTANCE.deg2mrad(d);
            }
        }
        // FIELD_RAW, FIELD_RAWINT, FIELD_HUMIDITY, FIELD_DEGREES, FIELD_BC, FIELD_WINDDIRREL,
        // FIELD_MOVEMENT and any other type are shown as stored.
        return d;
    }

    /**
     * Holds are stored in mils, and each scope unit has its own factor from Convert; any code not
     * listed is shown in MOA.
     */
    private static double mils2scope(double d, int scopeUnits, double range) {
        com.telradex.common.units.Convert c = com.telradex.common.units.Convert.INSTANCE;
        switch (scopeUnits) {
            case Units.MILS: return d;
            case Units.CL4PMOA: return c.mils2cl4pmoa(d);
            case Units.CL2PMOA: return c.mils2cl2pmoa(d);
            case Units.CL3PMOA: return c.mils2cl3pmoa(d);
            case Units.CL8PMOA: return c.mils2cl8pmoa(d);
            case Units.CL10PMIL: return c.mils2cl10pmil(d);
            case Units.CL20PMIL: return c.mils2cl20pmil(d);
            case Units.INCHES: return c.mils2inches(d, range);
            case Units.CM: return c.mils2cm(d, range);
            case Units.MM: return c.mils2mm(d);
            case Units.SMOAS: return c.mils2smoas(d);
        }
        return c.mils2moas(d);
    }
}
