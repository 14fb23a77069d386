/*
 * Mirrors ABReticle's fields, but keeps centers, drop data, ppm and zooms as strings, yposData as
 * a nullable string and active as an int.
 */
package com.telradex.common.Reticle

class ReticleResult {
    var id = 0
    var revision = 0
    var name = ""
    var brand = ""
    var scope = ""
    var centerx = ""
    var centery = ""
    var dropData = ""
    var ppm = ""
    var min_zoom: String? = null
    var max_zoom: String? = null
    var base_zoom: String? = null
    var tags: String? = ""
    var active = 1
    var reticle = ""
    var scopeunits = 1
    var isSecondFocalPlane = 0
    var yposData: String? = null
}
