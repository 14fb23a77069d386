/*
 * Holds one reticle's parsed data. Equality and hash use only id, so two reticles with the same id
 * but different revisions or drop data count as equal, and changing id moves a stored instance's
 * hash.
 */
package com.telradex.common.Reticle

class ABReticle {
    var id = 0
    var revision = 0
    var name = ""
    var brand = ""
    var scope = ""
    var centerx = 0
    var centery = 0
    var dropData: MutableList<Double> = ArrayList()
    var ppm = 0.0
    var min_zoom: Double? = null
    var max_zoom: Double? = null
    var base_zoom: Double? = null
    var tags: String? = ""
    var active = true
    var reticle = ""
    var scopeunits = 1
    var isSecondFocalPlane = 0
    var yposData: List<Int>? = null

    override fun hashCode(): Int {
        return id
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null || javaClass != obj.javaClass) return false
        val reticle = obj as ABReticle
        return id == reticle.id
    }
}
