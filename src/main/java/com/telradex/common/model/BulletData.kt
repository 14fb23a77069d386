package com.telradex.common.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.telradex.common.model.profile.Bullet

import java.io.File

class BulletData {
    @JsonProperty("FileVersion")
    var FileVersion: Int = 0

    @JsonProperty("success")
    var success: Int = 0

    @JsonProperty("error")
    var error: String = ""

    @JsonProperty("Copyright")
    var Copyright: String = ""

    @JsonProperty("DocumentNumber")
    var DocumentNumber: String = ""

    @JsonProperty("ReleaseDate")
    var ReleaseDate: String = ""

    @JsonProperty("ReleaseNotes")
    var ReleaseNotes: String = ""

    @JsonProperty("LinkURL")
    var LinkURL: String = ""

    @JsonProperty("bullets")
    var bullets: List<Bullet>? = null

    companion object {
        fun fromJsonString(data: String): BulletData {
            val mapper = jacksonObjectMapper()
            // Ignoring unknown properties lets extra keys in the JSON pass without an exception;
            // malformed JSON still makes readValue throw.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            val response: BulletData = mapper.readValue(data, BulletData::class.java)
            return response
        }

        fun fromJsonFile(data: File): BulletData {
            val mapper = jacksonObjectMapper()
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            val response: BulletData = mapper.readValue(data, BulletData::class.java)
            return response
        }
    }
}
