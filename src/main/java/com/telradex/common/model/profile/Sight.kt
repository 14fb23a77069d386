/*
 * Holds the settings for one sight, which are a reticle's magnification values, elevation and
 * windage correction and click settings, and offsets and unit codes. clone makes a shallow copy
 * through Object.clone.
 */
package com.telradex.common.model.profile

class Sight : Cloneable {
    var SightID: Int = 0
    var WeaponID: Int? = null
    var AccountID: Int? = null
    var Name: String? = null
    var ReticleID: String? = ""
    var ReticleHighMagnification: Double = 0.0
    var ReticleLowMagnification: Double = 0.0
    var ReticleTrueMagnification: Double = 0.0
    var ElevationCorrectionFactor: Double = 0.0
    var ElevationTurretGrad: Double = 0.0
    var WindageCorrectionFactor: Double = 0.0
    var WindageTurretGrad: Double = 0.0
    var clickValW: Int = 0
    var clickValE: Int = 0
    var clickTypeW: Int = 0
    var clickTypeE: Int = 0
    var SightOffset: Double = 0.0
    var zo: Double = 0.0
    /**
     * Defaults to 1.5, while zh, ssfV and ssfH start at 1.0.
     */
    var shi: Double = 1.5
    var ssfV: Double = 1.0
    var ssfH: Double = 1.0
    var zh: Double = 1.0
    var LeadUnit: Int = 0

    var ou: Int = 1

    var eUnits: Int = 1
    var wUnits: Int = 1

    /**
     * Sets the elevation and windage unit codes to the same value at once, so the two can't end up
     * different through this call.
     */
    fun setSightUnits(units: Int) {
        eUnits = units
        wUnits = units
    }

    var Revision = 0
    var FirstFocalPlane: Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
