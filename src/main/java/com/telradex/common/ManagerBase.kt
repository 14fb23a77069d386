package com.telradex.common

import android.content.Context
import android.content.SharedPreferences

import com.telradex.common.bluetooth.MetaDataManager

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Base of the managers: the app's shared preferences file and the HTTP calls to the cloud
 * services. Calls made with authorize set carry the signed-in user's token as a bearer header.
 */
open class ManagerBase(@JvmField val ctx: Context) {

    companion object {
        /**
         * The one preferences file every manager reads and writes (LocaleBaseActivity reads it
         * directly under this name).
         */
        const val PREFS_NAME = "ABCOMMONTOOLS"

        /**
         * The sign-in token, stored by ABFirebaseTokenService.updateToken.
         */
        const val PREF_AUTH_TOKEN = "AB_AUTH_TOKEN"

        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * One client shared by every manager, so connections are pooled.
         */
        private val client = OkHttpClient()
    }

    fun getCtx(): Context {
        return ctx
    }

    fun preferences(): SharedPreferences {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun editPreferences(): SharedPreferences.Editor {
        return preferences().edit()
    }

    /**
     * Formats the date as ISO 8601 in UTC, e.g. 2024-03-05T14:07:09.120Z.
     */
    fun getISODate(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    private fun addAuthorization(context: Context, builder: Request.Builder) {
        val token = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_AUTH_TOKEN, null)
        if (token != null && token != "") {
            builder.header("Authorization", "Bearer $token")
        }
    }

    /**
     * GETs the url and returns the body, or null when the request fails or the server answers
     * with an error status.
     */
    @JvmOverloads
    fun getResponse(context: Context, url: String, authorize: Boolean = true): String? {
        val builder = Request.Builder().url(url).get()
        if (authorize) {
            addAuthorization(context, builder)
        }
        return try {
            client.newCall(builder.build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: IOException) {
            Log.e("ManagerBase", e)
            null
        }
    }

    /**
     * Sends body as JSON with the given method (POST, PUT, DELETE; a null body sends none) and
     * returns the body of the answer, whatever its status, since the services describe errors in
     * it. A failed connection throws IOException.
     */
    @JvmOverloads
    fun postResponse(context: Context, url: String, body: String?, method: String = "POST", authorize: Boolean = true): String {
        val requestBody = body?.toRequestBody(JSON)
        val builder = Request.Builder().url(url).method(method, requestBody)
        if (authorize) {
            addAuthorization(context, builder)
        }
        client.newCall(builder.build()).execute().use { response ->
            return response.body?.string() ?: ""
        }
    }

    /**
     * Reads the metadata of one device from the licensing service, whose key is in the url, so
     * no sign-in token is sent.
     */
    fun fetchMetaDataResponse(deviceID: String?, manager: ManagerBase): String {
        return manager.getResponse(manager.ctx, MetaDataManager.BASE_URL + deviceID, false)
            ?: throw IOException("No metadata for device $deviceID")
    }
}
