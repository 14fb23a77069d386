/*
 * Holds one weapon profile: account and name, zero-atmosphere settings, several numeric defaults,
 * a two-row table and a list of sights. The sight getter keeps that list at exactly one entry.
 * clone gives the copy its own sight and its own table rows.
 */
package com.telradex.common.model.profile

class Weapon : Cloneable {

    var AccountID: Int? = null
    var Name: String? = null

    var PressureIsAbsolute: Boolean = false
    var ZeroTemperature: Double = 0.0
    var ZeroHumidity: Double = 0.0
    var ZeroAltitude: Double = 0.0
    var ZeroPressure: Double = 0.0
    var EnableZeroAtmosphere: Boolean = false
    var AtmosphereStd: Int = 0

    var zr = 109.0

    var bt = 11.25

    var sd = 1.0

    var mv = 2650.0

    var mv_temp = Array(2) { DoubleArray(6) }
    var Sights: MutableList<Sight> = java.util.ArrayList<Sight>(1).apply { add(Sight()) }

    var WeaponID: Int = 0
    var Revision: Int = 0

    /**
     * Normalises Sights on every read. An empty list gets a fresh Sight, and a longer list is
     * replaced by a new list holding only its first element, so any later sights are dropped.
     */
    val sight: Sight get() {
        if (this.Sights == null) {
            Sights = java.util.ArrayList<Sight>(1).apply { add(Sight()) }
        }
        if (Sights.size <= 0) {
            Sights.add(Sight())
        }
        if (Sights.size > 1) {
            val sight = Sights[0]
            Sights = mutableListOf(sight)
        }
        return Sights[0]
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        val clone = super.clone() as Weapon
        // the shallow copy shares the list, so the clone gets its own
        clone.Sights = java.util.ArrayList<Sight>(0)
        // Only the first sight is cloned, matching the one-sight rule; an empty list stays empty
        // in the clone.
        if (Sights.size > 0) {
            clone.Sights.add(Sights[0].clone() as Sight)
        }
        // and its own muzzle velocity / temperature table
        clone.mv_temp = mv_temp.map { it.clone() }.toTypedArray()
        return clone
    }
}
