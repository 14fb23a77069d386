/*
 * All fields except reticles are read-only vals fixed at null or 0, so only reflective assignment
 * can give them other values.
 */
package com.telradex.common.Reticle

class ReticleAPIResponse {
    val DocumentNumber: String? = null
    val Copyright: String? = null
    val success = 0
    val error: String? = null
    val ReleaseDate: String? = null
    val ReleaseNotes: String? = null
    val LinkURL: String? = null
    val ZIP: String? = null
    val FileVersion = 0
    var reticles: MutableList<ReticleResult>? = null
}
