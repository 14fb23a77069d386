/*
 * Holds one bullet's identity, dimensions, ballistic coefficients and a Mach/drag table, mapped to
 * JSON fields through Jackson annotations. Besides the stored fields, it builds display text from
 * diameter, weight, brand and model, converting units according to PreferencesManager settings
 * through Convert. The drag-model code DC decides which coefficient bC reads and writes, and which
 * label dCDisplay shows. clone relies on Object.clone, so it makes a shallow copy and the copy
 * shares the MACH and CD arrays with the source.
 */
package com.telradex.common.model.profile

import com.fasterxml.jackson.annotation.JsonProperty
import com.telradex.common.Convert
import com.telradex.common.PreferencesManager
import java.util.Locale

class Bullet : Cloneable {
    @JsonProperty("BulletID")
    var BulletID = 0

    @JsonProperty("Revision")
    var Revision = 0

    @JsonProperty("OriginalID")
    var OriginalID = 0

    @JsonProperty("ID")
    var ID = 0

    @JsonProperty("BRAND")
    var BRAND: String? = ""

    @JsonProperty("MODEL")
    var MODEL: String? = ""

    @JsonProperty("DESCRIPTION")
    var DESCRIPTION: String? = ""

    @JsonProperty("LOT")
    var LOT: String? = ""

    @JsonProperty("DC")
    var DC = 0

    @JsonProperty("BW")
    var BW = 175.0

    @JsonProperty("BD")
    var BD = 0.308

    @JsonProperty("BL")
    var BL = 1.24

    @JsonProperty("RTR")
    var RTR = 0.0

    @JsonProperty("NOSE")
    var NOSE = 0.0

    @JsonProperty("MEPLAT")
    var MEPLAT = 0.0

    @JsonProperty("G1")
    var G1 = 0.0

    @JsonProperty("G7")
    var G7 = 0.243

    @JsonProperty("I7")
    var I7 = 0.0

    @JsonProperty("A_AFT")
    var A_AFT = 0.0

    @JsonProperty("LAFT")
    var LAFT = 0.0

    @JsonProperty("MVTempSensitivity")
    var MVTempSensitivity: Double = 0.0

    /**
     * MACH and CD each start as 32 zero entries.
     */
    @JsonProperty("MACH")
    var MACH = DoubleArray(32)

    @JsonProperty("CD")
    var CD = DoubleArray(32)

    @JsonProperty("SOURCE_DIMS")
    var SOURCE_DIMS: String? = null

    @JsonProperty("SOURCE_LF")
    var SOURCE_LF: String? = null

    @JsonProperty("GROOVES")
    var GROOVES: Double? = null

    @JsonProperty("NOTES")
    var NOTES: String? = null

    @JsonProperty("IsSystem")
    var IsSystem = false

    @JsonProperty("CalibrationEnabled")
    var CalibrationEnabled = false

    @JsonProperty("PowderTemp")
    var PowderTemp = 0f

    @JsonProperty("CalcedMV")
    var CalcedMV = 0f

    @JsonProperty("BTL")
    var BTL: Float? = 0.0f

    @JsonProperty("bta")
    var bta: Float? = 0.0f

    @JsonProperty("MP")
    var MP: Float? = 0.0f

    @JsonProperty("BLSG")
    var BLSG: Float? = 0.0f

    @JsonProperty("IXX")
    var IXX: Float? = 0.0f

    @JsonProperty("IYY")
    var IYY: Float? = 0.0f

    @JsonProperty("")
    var CLAO: String? = "CLAO"

    @JsonProperty("")
    var CMAO: String? = "CMAO"

    @JsonProperty("")
    var Slope: String? = "Slope"

    @JsonProperty("ProductID")
    var ProductID: String = ""

    @JsonProperty("SSF")
    var SSF: String? = ""

    @JsonProperty("SSFMach")
    var SSFMach: String? = ""

    @JsonProperty("CalRange")
    var CalRange: String? = ""

    @JsonProperty("CalDrop")
    var CalDrop: String? = ""

    /**
     * A null BRAND or MODEL is printed as the text "null", because String.format renders null that
     * way for %s.
     */
    val desc: String
        get() = String.format(Locale.US, "%s %s", BRAND, MODEL)

    /**
     * Formats the diameter to three decimals in the US locale, so the default BD of 0.308 gives
     * "0.308".
     */
    fun getType(): String {
        return String.format(Locale.US, "%.3f", BD)
    }

    fun getVendorAndBrand(): String {
        return BRAND + " " + MODEL
    }

    /**
     * The weight is rounded to whole grains, so the default values give "0.308 175gr".
     */
    fun getCaliberAndGrains(): String {
        return String.format("%s %.0fgr", getType(), BW)
    }

    /**
     * A dimUnits of 1 keeps inches and a BWUnits of 1 keeps grains; any pair not matched by the
     * first three checks, such as 2 and 2 or 1 and 3, falls through to centimetres and grams. The
     * empty %s argument leaves a trailing space in every result.
     */
    fun getBulletName(prefs: PreferencesManager): String {
        if (prefs.dimUnits == 1 && prefs.BWUnits == 1) return String.format("%.3f\" %3.1f gr %s", BD, BW, "")
        if (prefs.dimUnits == 1 && prefs.BWUnits == 2) return String.format(
            "%.3f\" %.1f gm %s",
            BD,
            Convert.gr2gm(BW),
            ""
        ) else if (prefs.dimUnits == 2 && prefs.BWUnits == 1) return String.format(
            "%.3f cm %.1f gr %s",
            Convert.in2cm(
                BD
            ),
            BW,
            ""
        )
        return String.format("%.3f cm %.1f gm %s", Convert.in2cm(BD), Convert.gr2gm(BW), "")
    }

    /**
     * A DC of 0 gives G1, 1 gives G7, 10 gives ABE, and any other value gives ABX.
     */
    val dCDisplay: String
        get() {
            if (DC == 0) {
                return "G1"
            }

            if (DC == 1) {
                return "G7"
            }

            return if (DC == 10) "ABE" else "ABX"
        }

    /**
     * For any DC other than 0 or 1, the getter returns a fixed 1.0 and the setter stores nothing,
     * so setting 0.5 under DC 10 still reads back as 1.0.
     */
    var bC: Double
        get() {
            if (DC == 0) return G1
            return if (DC == 1) G7 else 1.0
        }
        set(bc) {
            if (DC == 0) G1 = bc else if (DC == 1) G7 = bc
        }

    /**
     * This is true only when BRAND is non-null and contains the literal marker {PDM}.
     */
    val isPDM: Boolean
        get() = BRAND != null && BRAND!!.contains("{PDM}")

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
