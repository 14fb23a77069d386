/*
 * Fetches and uploads per-device metadata as arrays of MetaDataField, doing network work on the IO
 * dispatcher. getMetadata and setMetadata each launch a coroutine that calls the matching suspend
 * helper, parses the reply with Gson and passes the array to the callback. Both directions use
 * BASE_URL with the device ID appended, and failures go to Crashlytics instead of the caller.
 */
package com.telradex.common.bluetooth

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.telradex.common.ManagerBase
import com.telradex.common.model.MetaDataCallback
import com.telradex.common.model.MetaDataField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MetaDataManager(context: Context) : ManagerBase(ctx = context) {

    companion object {
        /**
         * Ends in an open query parameter so the device ID can be appended directly, e.g. ID "X1"
         * gives BASE_URL followed by "X1".
         */
        const val BASE_URL: String = "https://licensing.vendor.example/DeviceMetaData.php?A!9R=YOUR_A9R_VALUE&c22Z=YOUR_C22Z_VALUE&devID="
        @JvmField
        var instance : MetaDataManager? = null
        const val BC_METADATARECEIVED: String = "com.telradex.common.METADATA_RECEIVED"
    }

    init {
        // The first manager created becomes the shared instance
        if (instance == null) {
            instance = this
        }
    }

    var context: Context = context

    /**
     * Switches to the IO dispatcher so main-thread callers do not block, and returns the raw
     * response unparsed.
     */
    suspend fun getMetaDataResponse(deviceID: String?): String = withContext(Dispatchers.IO) {
        val response = fetchMetaDataResponse(deviceID, this@MetaDataManager)
        response
    }

    suspend fun setMetaDataResponse(deviceID: String?, values: Array<MetaDataField>?): String = withContext(Dispatchers.IO) {
        val url = "$BASE_URL$deviceID"
        // serializeNulls writes null fields as explicit JSON nulls, and
        // serializeSpecialFloatingPointValues lets NaN or Infinity be written instead of making
        // Gson throw.
        val gsonBuilder = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues()
        val gson = gsonBuilder.create()
        val json = gson.toJson(values)
        val response = postResponse(ctx, url, json, "POST", false)
        response
    }

    fun getMetadata(deviceID: String, callback: MetaDataCallback) {
        // Each call creates a new scope that nothing holds, so the job runs until it finishes or
        // fails, and onComplete runs on an IO thread.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            var json: String? = null
            try {
                val gsonBuilder = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues()
                val gson = gsonBuilder.create()
                json = getMetaDataResponse(deviceID)
                // An empty response makes Gson return null, and the non-null declared type turns
                // that into an exception handled below.
                val obj: Array<MetaDataField> = gson.fromJson(json, object : TypeToken<Array<MetaDataField>>() {}.type)
                callback.onComplete(obj)
            } catch (e: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                if (json != null) {
                    crashlytics.log(json)
                }
                crashlytics.recordException(e)
            }
        }
    }

    fun setMetadata(deviceID: String, fields: Array<MetaDataField>, callback: MetaDataCallback) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                val response = setMetaDataResponse(deviceID, fields)
                val type = object : TypeToken<Array<MetaDataField>>() {}.type
                val result: Array<MetaDataField> = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create().fromJson(response, type)
                callback.onComplete(result)
            }
            catch (e: Exception) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                val url = "$BASE_URL$deviceID"
                val json = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create().toJson(fields)
                crashlytics.log(json)
                crashlytics.recordException(e)
            }
        }
    }

}
