/*
 * Version details of the bullet library, read with Gson from JSON whose keys match the property
 * names; missing keys keep their defaults.
 */
package com.telradex.common.model

import com.google.gson.Gson

class BulletVersionResponse {
    var success: Int = 0
    var error: String = ""
    var FileVersion: Int = 0
    var ReleaseDate: String = ""
    var ReleaseNotes: String = ""
    var LinkURL: String = ""

    companion object {
        fun fromJsonString(data: String): BulletVersionResponse {
            return Gson().fromJson(data, BulletVersionResponse::class.java)
        }
    }
}
