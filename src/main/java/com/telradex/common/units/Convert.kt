/*
 * Stateless unit conversions for length, temperature, pressure, mass, speed, angle, energy and
 * sight clicks, plus lenient string-to-number parsing. Most conversions multiply or divide by a
 * factor and pass the result through roundDouble, usually to five places; click conversions round
 * to whole clicks, and a few, such as celsius2fahr and yards2meters, are not rounded.
 * Range-dependent conversions chain through MOA and inches, and cm2mils(cm) reads the range from
 * Preferences.
 */
package com.telradex.common.units

import com.telradex.common.Preferences
import kotlin.math.pow

object Convert {
    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back: 2.345678 at 2 places
     * gives 234.5678 → 235 → 2.35. Ties go toward positive infinity, so -0.125 gives -0.12.
     */
    fun roundDouble(value: Double, places: Int): Double {
        return Math.round(value * 10.0.pow(places.toDouble())) / 10.0.pow(places.toDouble())
    }

    fun meters2feet(m: Double): Double {
        return roundDouble(m * 3.2808399, 5)
    }

    fun feet2meters(f: Double): Double {
        return roundDouble(f * 0.3048, 5)
    }

    fun cm2in(cm: Double): Double {
        return roundDouble(cm * 0.393700787, 5)
    }

    fun in2cm(inches: Double): Double {
        return roundDouble(inches * 2.54, 5)
    }

    fun in2mm(inches: Double): Double {
        return roundDouble(inches * 25.4, 5)
    }

    fun mm2in(mm: Double): Double {
        return roundDouble(mm / 25.4, 5)
    }

    /**
     * Returns whole yards, rounded: 100 m → 109.36133 → 109.
     */
    fun meters2yards(m: Double): Int {
        return Math.round(m * 1.0936133).toInt()
    }

    fun meters2yardsDouble(m: Double): Double {
        return roundDouble(m * 1.0936133, 3)
    }

    fun fahr2celsius(f: Double): Double {
        return roundDouble((f - 32) * 5 / 9, 5)
    }

    /**
     * Converts a temperature difference, so there is no 32-degree offset: a 9 °F change is 5 °C.
     */
    fun fahr2celsius_diff(f: Double): Double {
        return roundDouble(f * 5 / 9.0, 5)
    }

    fun fahr2kelvin(f: Double): Double {
        return roundDouble((f + 459.67) * 5 / 9, 5)
    }

    fun kelvin2fahr(k: Double): Double {
        return roundDouble(k * 9 / 5 - 459.67, 5)
    }

    fun hpa2inhg(hpa: Double): Double {
        return roundDouble(hpa * 0.0295333727, 5)
    }

    fun inhg2hpa(inhg: Double): Double {
        return roundDouble(inhg * 33.86, 5)
    }

    fun psi2inhg(p: Double): Double {
        return roundDouble(p * 2.03625437, 5)
    }

    fun gm2gr(p: Double): Double {
        return roundDouble(p / 0.0647989, 5)
    }

    fun gr2gm(p: Double): Double {
        return roundDouble(p * 0.0647989, 5)
    }

    fun ftm2mph(f: Double): Double {
        // feet per minute to mph
        return roundDouble(f * 0.0113636364, 5)
    }

    fun kmh2mph(k: Double): Double {
        return roundDouble(k * 0.621371192, 5)
    }

    fun mph2kmh(k: Double): Double {
        return roundDouble(k / 0.621371192, 5)
    }

    fun knots2mph(k: Double): Double {
        return roundDouble(k * 1.15077945, 5)
    }

    /**
     * Uses 6400 mils per full circle, so 90° → 1600. deg2mrad and mrad2deg use 6283 per circle
     * instead.
     */
    fun deg2mil(k: Double): Double {
        return roundDouble(k * (6400.0 / 360.0), 5)
    }

    fun deg2mrad(k: Double): Double {
        return roundDouble(k * (6283.0 / 360.0), 5)
    }

    fun mil2deg(k: Double): Double {
        return roundDouble(k / (6400.0 / 360.0), 5)
    }

    fun mrad2deg(k: Double): Double {
        return roundDouble(k / (6283.0 / 360.0), 5)
    }

    /**
     * One mil is taken as 3.43775 MOA, so moas2mils(1) ≈ 0.29089.
     */
    fun mils2moas(k: Double): Double {
        return roundDouble(k * 3.43775, 5)
    }

    fun moas2mils(k: Double): Double {
        return roundDouble(k / 3.43775, 5)
    }

    fun mils2smoas(k: Double): Double {
        return roundDouble(k * 3.6, 5) // 3.6 == 3600 / 1000
    }

    fun smoas2mils(k: Double): Double {
        return roundDouble(k / 3.6, 5) // 3.6 == 3600 / 1000
    }

    /**
     * Gives whole quarter-MOA clicks: 1 mil → 13.751 → 14.0. The 2, 3 and 8 variants follow the
     * same pattern; the inverses keep five places.
     */
    fun mils2cl4pmoa(k: Double): Double {
        return roundDouble(k * 3.43775 * 4, 0)
    }

    fun cl4pmoa2mils(k: Double): Double {
        return roundDouble(k / 3.43775 / 4, 5)
    }

    fun mils2cl2pmoa(k: Double): Double {
        return roundDouble(k * 3.43775 * 2, 0)
    }

    fun cl2pmoa2mils(k: Double): Double {
        return roundDouble(k / 3.43775 / 2, 5)
    }

    fun mils2cl3pmoa(k: Double): Double {
        return roundDouble(k * 3.43775 * 3, 0)
    }

    fun cl3pmoa2mils(k: Double): Double {
        return roundDouble(k / 3.43775 / 3, 5)
    }

    fun mils2cl8pmoa(k: Double): Double {
        return roundDouble(k * 3.43775 * 8, 0)
    }

    fun cl8pmoa2mils(k: Double): Double {
        return roundDouble(k / 3.43775 / 8, 5)
    }

    fun mils2cl10pmil(k: Double): Double {
        return roundDouble(k * 10, 0)
    }

    fun cl10pmil2mils(k: Double): Double {
        return roundDouble(k / 10, 5)
    }

    fun mils2cl20pmil(k: Double): Double {
        return roundDouble(k * 20, 0)
    }

    fun cl20pmil2mils(k: Double): Double {
        return roundDouble(k / 20, 5)
    }

    /**
     * Takes one MOA as 1.047 inches per 100 units of range, so 1.047 inches at range 100 is 1 MOA,
     * or about 0.29089 mils.
     */
    fun inches2mils(inches: Double, range: Double): Double {
        val moa = inches / (range * 1.047 / 100)
        val mils = moas2mils(moa)
        return mils
    }

    /**
     * Inverse of inches2mils: mils become MOA, rounded to five places, then inches at the given
     * range, with no final rounding.
     */
    fun mils2inches(mils: Double, range: Double): Double {
        var mils = mils
        mils = mils2moas(mils)
        return mils * (range * 1.047 / 100)
    }

    fun mils2cm(mils: Double, range: Double): Double {
        return mils2inches(mils, range) * 2.54
    }

    /**
     * Treats k as thousandths of an inch: 1000 → 1 inch → 25.4 mm. mm2mils reverses this.
     */
    fun mils2mm(k: Double): Double {
        return in2mm(k / 1000)
    }

    /**
     * Uses the range currently held in Preferences.
     */
    fun cm2mils(cm: Double): Double {
        return cm2mils(cm, Preferences.range)
    }

    fun cm2mils(cm: Double, range: Double): Double {
        return inches2mils(cm2in(cm), range)
    }

    fun mm2mils(k: Double): Double {
        return roundDouble(mm2in(k) * 1000, 5)
    }

    fun mps2mph(m: Double): Double {
        return roundDouble(m * 2.23693629, 2)
    }

    fun mph2mps(m: Double): Double {
        return roundDouble(m * 0.44704, 2)
    }

    fun ftlbs2joules(f: Double): Double {
        return roundDouble(f * 1.35581795, 2)
    }

    fun joules2ftlbs(f: Double): Double {
        return roundDouble(f / 1.35581795, 2)
    }

    /**
     * Filters the string through onlyNumbers, then parses it: '12.5 m' → 12.5. Null, empty, a lone
     * '-' or an unparsable result such as '1.2.3' or '5-3' gives 0.0.
     */
    fun toDouble(str: String?): Double {
        var num = 0.0
        val str1 = onlyNumbers(str, true)
        if (str1 != null && str1 != "" && str1 != "-") {
            try {
                num = str1.toDouble()
            } catch (e: NumberFormatException) {
            }

        }
        return num
    }

    fun toFloat(str: String?): Float {
        var num = 0f
        val str1 = onlyNumbers(str, true)
        if (str1 != null && str1 != "" && str1 != "-") {
            num = str1.toFloat()
        }
        return num
    }

    fun toInt(str: String?): Int {
        return toDouble(str).toInt()
    }

    fun toLong(str: String?): Long {
        return toDouble(str).toLong()
    }

    /**
     * Keeps digits, '-' and, if decimalAllowed, '.', in their original order: '+1,200.5' →
     * '1200.5'. Returns null for null input or a lone '-'.
     */
    private fun onlyNumbers(str: String?, decimalAllowed: Boolean): String? {
        if (str == null) return null
        val strBuff = StringBuilder()
        var c: Char
        for (i in 0 until str.length) {
            c = str[i]
            if (Character.isDigit(c)
                || c == '-'
                || decimalAllowed && c == '.'
            ) {
                strBuff.append(c)
            }
        }
        return if (strBuff.toString() != "-") strBuff.toString() else null
    }

    /**
     * Rounds to the nearest 0.25: 1.13 → 4.52 → 5 → 1.25.
     */
    fun quarterRound(value: Double): Double {
        return Math.round(value * 4).toDouble() / 4
    }

    /**
     * Any force outside 1–12, including 0, gives 0.0.
     */
    fun beaufort2mph(b: Int): Double {
        var mph = 0.0
        when (b) {
            1 -> mph = 2.0
            2 -> mph = 5.0
            3 -> mph = 10.0
            4 -> mph = 15.5
            5 -> mph = 21.5
            6 -> mph = 28.0
            7 -> mph = 35.0
            8 -> mph = 42.5
            9 -> mph = 50.5
            10 -> mph = 59.0
            11 -> mph = 68.0
            12 -> mph = 73.0
        }
        return mph
    }

    fun celsius2fahr(c: Double): Double {
        return c * 1.8 + 32
    }

    fun celsius2fahr_diff(c: Double): Double {
        return c * 1.8
    }

    fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    fun yards2meters(y: Double): Double {
        return y * 0.9144
    }
}
