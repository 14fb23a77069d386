/*
 * Plain mutable bullet record that stores values as Float and has nullable identifiers and
 * creation and update timestamps. Unlike Bullet, it has no JSON annotations, no helper methods and
 * no clone support.
 */
package com.telradex.common.model.profile

import java.util.Date

class UserBullet {
    var BulletID = 0
    var CREATED: Date? = null
    var UPDATED: Date? = null
    var AccountID: Int? = null
    var ID: Int? = null
    var RevisionID: Int? = null
    var OriginalID: Int? = null
    var BRAND: String? = null
    var MODEL: String? = null
    var DESCRIPTION: String? = null
    var LOT: String? = null
    var BW: Float = 0f
    var BD: Float = 0f
    var BL: Float = 0f
    var RTR: Float = 0f
    var NOSE: Float = 0f
    var MEPLAT: Float = 0f
    var G1: Float = 0f
    var G7: Float = 0f
    var I7: Float = 0f
    var A_AFT: Float = 0f
    var LAFT: Float = 0f
    var GROOVES: Float? = null
    var CODE = 0
    var NOTES: String? = null
    var bType = 0
    var SOURCE_LF: String? = null
    var SOURCE_DIMS: String? = null

    /**
     * MACH and CD start as two separate 32-entry zero arrays.
     */
    var MACH = FloatArray(32)
    var CD = FloatArray(32)
}
