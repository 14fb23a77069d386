/*
 * Turns text typed into TextView fields back into numbers, using one unit per FIELD_* type code.
 * The TextView overloads clean and parse the text. They then pass the number to GetValue(value,
 * fieldType, units, convert, range), where a when on the type code picks a Convert call. That
 * choice comes from an explicit units code if one is given, otherwise from the matching unit
 * setting in PreferencesManager. GetNaturalStep uses the same routing to size one step of a field
 * in those units. All state sits in the companion: the constants, plus LOCALE, which SetLocale
 * sets.
 */
package com.telradex.common.units

import android.util.Log
import android.widget.TextView
import com.telradex.common.Preferences
import com.telradex.common.PreferencesManager
import java.util.Locale
import kotlin.math.abs

@Suppress("unused")
class FieldGrabber {
    /**
     * FIELD_* codes are the fieldType argument everywhere below. Values 22 to 24 and 26 are not
     * defined. FIELD_MOVEMENT and FIELD_TARGET appear only in GetNaturalStep; GetValue gives -1.0
     * for them.
     */
    companion object {
        const val FIELD_RAW: Int = 0
        const val FIELD_BD: Int = 1
        const val FIELD_BW: Int = 2
        const val FIELD_TEMP: Int = 3
        const val FIELD_ALT: Int = 4
        const val FIELD_SCOPE: Int = 5
        const val FIELD_WINDSPEED: Int = 6
        const val FIELD_RANGE: Int = 7
        const val FIELD_GP: Int = 8
        const val FIELD_MV: Int = 9
        const val FIELD_PRESSURE: Int = 10
        const val FIELD_HUMIDITY: Int = 11
        const val FIELD_DEGREES: Int = 12
        const val FIELD_BC: Int = 13
        const val FIELD_EL: Int = 14
        const val FIELD_WD: Int = 15
        const val FIELD_ENERGY: Int = 16
        const val FIELD_WINDDIRREL: Int = 17
        const val FIELD_BT: Int = 18
        const val FIELD_INC: Int = 19
        const val FIELD_EL_RAW: Int = 20
        const val FIELD_WD_RAW: Int = 21
        const val FIELD_ANGLE: Int = 25
        const val FIELD_RAWINT: Int = 27
        const val FIELD_ANGLE_NODEGREES: Int = 28
        const val FIELD_INC_NODEGREES: Int = 29
        const val FIELD_MOVEMENT: Int = 30
        const val FIELD_RIFLE_PRECISION: Int = 31
        const val FIELD_TEMPDIFF: Int = 32
        const val FIELD_TARGET: Int = 33

        /**
         * Companion state, so one value is shared by every caller in the process.
         */
        var LOCALE: Locale? = null

        @JvmStatic
        fun SetLocale(l: Locale?) {
            LOCALE= l
        }

        /**
         * Example: if FieldFormatter formats 12.345 as "12.3" and the field still shows "12.3",
         * 12.345 comes back untouched. Once the user types "12.4", the text is parsed and
         * converted instead.
         */
        @JvmStatic
        fun GetValue(et: TextView, fieldType: Int, originalValue: Double): Double {

            // While the field still shows the formatted original value, keep the original
            // so that rounding through the text is not lost; FIELD_BT is always re-read
            if (fieldType == FIELD_BT || FieldFormatter.Format(originalValue, fieldType) != et.text.toString()) {
                return GetValue(et, fieldType)
            }
            return originalValue
        }

        /**
         * Ignores originalValue and format and always re-parses the text, exactly like
         * GetValue(et, fieldType).
         */
        @JvmStatic
        fun GetValue(et: TextView, fieldType: Int, originalValue: Double, format: String): Double {
            val newV: Double = (GetValue(et, fieldType))
            return(newV)
        }

        /**
         * For a number already in hand: units come from preferences and scope conversion is on.
         */
        @JvmStatic
        fun GetValue(value: Double, fieldType: Int ): Double {
            return (GetValue(value, fieldType, null, true, 0.0))
        }

        @JvmStatic
        fun GetValue(et: TextView, fieldType: Int): Double {
            return (GetValue(et, fieldType, true))
        }

        /**
         * The degree sign is stripped and commas become dots. Every dot but the last is then
         * removed, so "1.234,5" becomes "1.234.5" and then "1234.5". Likewise "12,5°" becomes
         * "12.5". The convert flag only changes the result for the scope angle fields.
         */
        @JvmStatic
        fun GetValue(et: TextView, fieldType: Int, convert: Boolean): Double {
            var v: Double = 0.0
            var s: String = et.text.toString().replace("\u00b0", "").replace(',', '.')

            // Count the decimal points
            var ndec: Int = 0
            for (i: Int in s.indices) {
                if (s[i] == '.') ndec++
            }

            // So loop on trying to convert until we only have one decimal point
            var now: Boolean = false
            while (!now) {
                if (ndec > 1) {
                    s = s.replaceFirst(".","")
                    ndec--
                } else {
                    now = true
                }
            }
            // Unparseable text, including an empty field, is logged and becomes 0.0. That 0.0 is
            // still converted like any entry, so a Celsius temperature field yields
            // celsius2fahr(0.0).
            v = try {
                s.toDouble()
            } catch (e: Exception) {
                Log.e("FieldGrabber Invalid", e.localizedMessage)
                0.0
            }
            return (GetValue(v, fieldType, null, convert, 0.0))
        }

        /**
         * Same cleaning and parsing as GetValue(et, fieldType, convert), but the caller can force
         * a units code, and convert is always true.
         */
        @JvmStatic
        fun GetValueWithUnits(et: TextView, fieldType: Int, units: Int?): Double {
            var v: Double = 0.0
            var s: String = et.text.toString().replace("\u00b0", "").replace(',', '.')

            // Count the decimal points
            var ndec: Int = 0
            for (i: Int in s.indices) {
                if (s[i] == '.') ndec++
            }

            // So loop on trying to convert until we only have one decimal point
            var now: Boolean = false
            while (!now) {
                if (ndec > 1) {
                    s = s.replaceFirst(".","")
                    ndec--
                } else {
                    now = true
                }
            }
            v = try {
                s.toDouble()
            } catch (e: Exception) {
                Log.e("FieldGrabber Invalid", e.localizedMessage)
                0.0
            }
            return (GetValue(v, fieldType, units, true, 0.0))
        }

        /**
         * Every get*Units helper works the same way: a non-null explicit code wins, otherwise the
         * preference is read. PreferencesManager.instance must already exist, or !! throws
         * NullPointerException.
         */
        fun getDimUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.dimUnits
        }

        fun getBWUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.BWUnits
        }

        fun getTempUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.tempUnits
        }

        fun getPressureUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.pressureUnits
        }

        fun getAltUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.altUnits
        }

        fun getWindSpeedUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.windSpeedUnits
        }

        fun getRangeUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.rangeUnits
        }

        fun getMVUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.MVUnits
        }

        fun getEnergyUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.energyUnits
        }

        fun getScopeUnits(userValue: Int?): Int {
            if (userValue != null) return userValue
            return PreferencesManager.instance!!.scopeUnits
        }

        /**
         * A null units means each branch reads its preference. Each branch returns as soon as a
         * unit matches. Types not listed fall out of the when and get -1.0.
         */
        @JvmStatic
        fun GetValue(value: Double, fieldType: Int, units: Int?, convert: Boolean, range: Double=0.0): Double {
            var d: Double = value
            when (fieldType) {
                FIELD_RAW -> {
                    return(d)
                }
                FIELD_RAWINT -> {
                    return(d)
                }
                // DIM_IN passes through unchanged. Any other code besides DIM_MM, including DIM_CM
                // or an unknown value, takes the cm2in path. FIELD_GP and FIELD_BT follow the same
                // rule.
                FIELD_BD -> {
                    if (getDimUnits(units) == Units.DIM_IN) return(d)
                    if (getDimUnits(units) == Units.DIM_MM) return(Convert.mm2in(d))
                    return(Convert.cm2in(d))
                }
                FIELD_BW -> {
                    if (getBWUnits(units)==Units.BW_GR) return(d)
                    return(Convert.gm2gr(d))
                }
                // Reverse pattern from the dimension fields: only TEMP_C converts, and every other
                // code passes the value through.
                FIELD_TEMP -> {
                    if (getTempUnits(units)==Units.TEMP_C) return(Convert.celsius2fahr(d))
                    return(d)
                }
                FIELD_ALT -> {
                    if (getAltUnits(units)==Units.ALT_M) return(Convert.meters2feet(d))
                    return(d)
                }
                FIELD_SCOPE -> {
                    return(d)
                }
                FIELD_WINDSPEED -> {
                    if (getWindSpeedUnits(units)==Units.MPS)  return(Convert.mps2mph(d))
                    if (getWindSpeedUnits(units)==Units.KPH)  return(Convert.kmh2mph(d))
                    return(d)
                }
                FIELD_RANGE -> {
                    if (getRangeUnits(units)==Units.METERS) return(Convert.meters2yardsDouble(d))
                    return(d)
                }
                FIELD_GP -> {
                    if (getDimUnits(units)==Units.DIM_IN) return(d)
                    if (getDimUnits(units)==Units.DIM_MM) return(Convert.mm2in(d))
                    return(Convert.cm2in(d))
                }
                FIELD_MV -> {
                    if (getMVUnits(units) == Units.MV_FPS) return(d)
                    return(Convert.meters2feet(d))
                }
                FIELD_PRESSURE -> {
                    if (getPressureUnits(units)==Units.PRES_INHG) return(d)
                    return(Convert.hpa2inhg(d))
                }
                FIELD_ENERGY -> {
                    if (getEnergyUnits(units) == Units.ENERGY_FTLB) return(d)
                    return(Convert.joules2ftlbs(d))
                }
                FIELD_HUMIDITY -> { return(d)}
                FIELD_DEGREES -> { return(d)}
                FIELD_BC -> { return(d)}
                FIELD_WINDDIRREL -> { return(d)}
                FIELD_BT -> {
                    if ( getDimUnits(units) == Units.DIM_IN) return(d)
                    if ( getDimUnits(units) == Units.DIM_MM) return(Convert.mm2in(d))
                    return(Convert.cm2in(d))
                }
                // MILS passes through, and with convert false the typed value is returned as is.
                // Otherwise each code is tested in turn, and anything unmatched, including MOA and
                // TMOAS, goes to moas2mils. INCHES and CM also depend on the global
                // Preferences.range.
                FIELD_EL, FIELD_WD, FIELD_EL_RAW, FIELD_WD_RAW, FIELD_RIFLE_PRECISION -> {
                    if (getScopeUnits(units)==Units.MILS) return(d)
                    // These conversions keep the sign of the entry.
                    if (convert) {
                        if (getScopeUnits(units)== Units.CL4PMOA) return(Convert.cl4pmoa2mils(d))
                        if (getScopeUnits(units)== Units.CL2PMOA) return(Convert.cl2pmoa2mils(d))
                        if (getScopeUnits(units)== Units.CL3PMOA) return(Convert.cl3pmoa2mils(d))
                        if (getScopeUnits(units)== Units.CL8PMOA) return(Convert.cl8pmoa2mils(d))
                        if (getScopeUnits(units)== Units.CL10PMIL) return(Convert.cl10pmil2mils(d))
                        if (getScopeUnits(units)== Units.CL20PMIL) return(Convert.cl20pmil2mils(d))
                        if (getScopeUnits(units)== Units.INCHES) return(Convert.inches2mils(d,Preferences.range))
                        if (getScopeUnits(units)== Units.CM) return(Convert.cm2mils(d,Preferences.range))
                        if (getScopeUnits(units)== Units.MM) return(Convert.mm2mils(d))
                        if (getScopeUnits(units)== Units.SMOAS) return(Convert.smoas2mils(d))
                        return(Convert.moas2mils(d))
                    }
                    return(d)
                }
                // These fields ignore the units argument and read PreferencesManager directly. Any
                // code other than ANGLE_DEG or ANGLE_MIL is treated as mrad.
                FIELD_INC, FIELD_INC_NODEGREES -> {
                    if ( PreferencesManager.instance!!.inclinationUnits != Units.ANGLE_DEG) {
                        if ( PreferencesManager.instance!!.inclinationUnits == Units.ANGLE_MIL) {
                            return(Convert.mil2deg(d))
                        }
                        return(Convert.mrad2deg(d))
                    }
                    return(d)
                }
                FIELD_ANGLE, FIELD_ANGLE_NODEGREES -> {
                    if ( PreferencesManager.instance!!.angleUnits != Units.ANGLE_DEG) {
                        if ( PreferencesManager.instance!!.angleUnits == Units.ANGLE_MIL) {
                            return(Convert.mil2deg(d))
                        }
                        return(Convert.mrad2deg(d))
                    }
                    return(d)
                }
                // Kept apart from FIELD_TEMP because it calls celsius2fahr_diff rather than
                // celsius2fahr.
                FIELD_TEMPDIFF -> {
                    if (getTempUnits(units)==Units.TEMP_C) return(Convert.celsius2fahr_diff(d))
                    return(d)
                }
            }
            return -1.0
        }

        /**
         * Size of one increment for a field, in the same units GetValue returns. The special cases
         * read preferences directly. Everything else falls back to GetValue(1.0, fieldType), which
         * is one display unit converted. For example, FIELD_BD under DIM_MM gives mm2in(1.0), and
         * a type GetValue does not handle gives -1.0.
         */
        @JvmStatic
        fun GetNaturalStep(fieldType: Int): Double {
            when (fieldType) {
                // Only FIELD_EL is special here; FIELD_WD and the raw variants use the fallback.
                FIELD_EL -> {
                    if (PreferencesManager.instance!!.scopeUnits == Units.MILS) return(0.1)
                    return(Convert.moas2mils(0.1))
                }
                // Under MPS or KPH, 0.1 is sent through that unit's forward and reverse
                // conversions, so the step is whatever that round trip yields.
                FIELD_TARGET -> {
                    if (PreferencesManager.instance!!.windSpeedUnits == Units.MPH) return(0.1)
                    if (PreferencesManager.instance!!.windSpeedUnits == Units.MPS) return(Convert.mps2mph(Convert.mph2mps(0.1)))
                    if (PreferencesManager.instance!!.windSpeedUnits == Units.KPH) return(Convert.kmh2mph(Convert.mph2kmh(0.1)))
                    return(0.1)
                }
                FIELD_MOVEMENT -> { return(0.01)}
                FIELD_WINDSPEED -> {
                    if (PreferencesManager.instance!!.windSpeedUnits == Units.MPH) return(1.0)
                    if (PreferencesManager.instance!!.windSpeedUnits == Units.MPS) return(Convert.mps2mph(0.5))
                    if (PreferencesManager.instance!!.windSpeedUnits == Units.KPH) return(Convert.kmh2mph(0.5))
                    return(1.0)
                }
                FIELD_PRESSURE -> {
                    if (PreferencesManager.instance!!.pressureUnits == Units.PRES_INHG) return(0.01)
                    return(Convert.hpa2inhg(1.0))
                }
                // Any tempUnits other than TEMP_F, not just TEMP_C, gives 1.8.
                FIELD_TEMP -> {
                    if (PreferencesManager.instance!!.tempUnits == Units.TEMP_F) return (1.0)
                    return(1.8)
                }
            }
            return(GetValue( 1.0, fieldType))
        }

    }
}
