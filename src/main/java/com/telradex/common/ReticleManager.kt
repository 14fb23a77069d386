/*
 * Keeps a local library of reticle definitions that is downloaded from a web API, and answers
 * queries against it. checkForUpdate and downloadUpdate run on IO coroutines, fetch JSON through
 * the inherited getResponse, parse it with Gson into ReticleAPIResponse and report the outcome by
 * broadcasting intents with the companion's action strings. A successful download fetches a zip
 * into files/Reticles, extracts it there, converts each API entry into an ABReticle and hands the
 * list to save. save writes the list, version and release date to preferences and refreshes the
 * shared in-memory cache. The query methods read that cache, load it lazily from preferences on
 * first use, and build RLReticleData rows sorted through StringCompareDown.
 */
package com.telradex.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telradex.common.Reticle.ABReticle
import com.telradex.common.Reticle.RLReticleDataComparator
import com.telradex.common.Reticle.ReticleAPIResponse
import com.telradex.common.io.UnzipUtil
import com.telradex.common.model.RLReticleData

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The reticle list cache, the tag filter and the registered instance live in the companion object,
 * so every ReticleManager shares them.
 */
class ReticleManager(context: Context) : ManagerBase(context) {
    /**
     * Used for the files directory and for sending broadcasts, while getResponse is given the
     * inherited ctx instead.
     */
    var context: Context = context

    /**
     * Only the first manager constructed is registered, and later instances leave instance
     * pointing at it.
     */
    init {
        if (instance == null) {
            instance = this
        }
    }

    /**
     * The switch to Dispatchers.IO keeps the network request off the caller's thread; a null
     * result makes checkForUpdate do nothing.
     */
    suspend fun getHasUpdate(): String? {
        return withContext(Dispatchers.IO) {
            this@ReticleManager.getResponse(ctx, webUrl() + "/api/reticlerelease/hasUpdate", false)
        }
    }

    /**
     * Fetches the full release description, including the reticle entries and the zip path in
     * LinkURL that downloadUpdate needs.
     */
    suspend fun getUpdate(): String? {
        return withContext(Dispatchers.IO) {
            this@ReticleManager.getResponse(ctx, webUrl() + "/api/reticlerelease", false)
        }
    }

    // The reticle server's base URLs are settings (RETICLE_API_URL, RETICLE_CDN_URL) that default
    // to the built-in addresses.
    private fun webUrl(): String = PreferencesManager.getInstance()?.preferences()?.getString("RETICLE_API_URL", WEB_URL) ?: WEB_URL

    /**
     * The CDN base is the prefix for the zip path that downloadUpdate takes from LinkURL.
     */
    private fun webGetUrl(): String = PreferencesManager.getInstance()?.preferences()?.getString("RETICLE_CDN_URL", WEB_GET_URL) ?: WEB_GET_URL

    //region API Interface
    fun checkForUpdate() {
        // A new scope that nothing here cancels, so the check runs on after the caller returns,
        // and its result is only reported by broadcast.
        CoroutineScope(Dispatchers.IO).launch {
            val response = getHasUpdate()
            if (response != null) {
                try {
                    val type = object : TypeToken<ReticleAPIResponse?>() {}.type
                    val reticleResponse: ReticleAPIResponse = Gson().fromJson<ReticleAPIResponse>(response, type)
                    // For example, a local version of 3 against a server FileVersion of 4
                    // broadcasts the update notice, while 4 or higher stays silent; parse errors
                    // are swallowed and send nothing.
                    if (getLocalVersion() < reticleResponse.FileVersion) {
                        val broadcastIntent = Intent()
                        broadcastIntent.action = ACTION_RETICLEUPDATEAVAILABLE
                        context.sendBroadcast(broadcastIntent)
                    }
                } catch (exc: Exception) {
                    exc.localizedMessage
                }
            }
        }
    }

    /**
     * Returns null when reticle_<id>.png is absent or cannot be decoded, and creates the Reticles
     * directory if needed as a side effect.
     */
    fun getReticleImage(reticleid: Int): Bitmap? {
        var drawable: Bitmap? = null

        val root = context.filesDir
        val myDir = File(root, "Reticles")
        if (!myDir.exists()) {
            myDir.mkdir()
        }

        val fname = String.format("reticle_%d.png", reticleid)
        val imgfile = File(myDir, fname)
        if (imgfile.exists()) {
            drawable = BitmapFactory.decodeFile(imgfile.path)
        }

        return drawable
    }

    /**
     * Same lookup as getReticleImage, but for the selection preview file reticle_select_<id>.png.
     */
    fun getPreviewImage(reticleid: Int): Bitmap? {
        var drawable: Bitmap? = null

        val root = context.filesDir
        val myDir = File(root, "Reticles")
        if (!myDir.exists()) { myDir.mkdir() }

        val fname = String.format("reticle_select_%d.png", reticleid)
        val imgfile = File(myDir, fname)
        if (imgfile.exists()) {
            drawable = BitmapFactory.decodeFile(imgfile.path)
        }

        return drawable
    }

    /**
     * Reports its outcome by broadcast: ACTION_RETICLESUPDATED after a successful save, or
     * ACTION_RETICLESUPDATEFAILED for a null response, a missing or empty reticle list, a failed
     * download or any exception thrown along the way.
     */
    fun downloadUpdate() {
        CoroutineScope(Dispatchers.IO).launch {
            val response = getUpdate()
            if (response != null) {
                try {
                    val type = object : TypeToken<ReticleAPIResponse?>() {}.type
                    val reticleResponse: ReticleAPIResponse = Gson().fromJson<ReticleAPIResponse>(response, type)
                    if (reticleResponse.LinkURL != null)
                        // The zip path is kept in the companion, so when LinkURL is null the path
                        // from an earlier call, or the initial empty string, is used for the
                        // download.
                        WEB_RECEIVED_URL = reticleResponse.LinkURL.toString()
                    // An absent or empty reticle list counts as a failure, and nothing is
                    // downloaded.
                    if (reticleResponse.reticles != null && reticleResponse.reticles!!.size > 0) {
                        val root = context.filesDir
                        val myDir = File(root, "Reticles")
                        if (!myDir.exists()) {
                            myDir.mkdir()
                        }

                        val zipfile = File(myDir, "reticles.zip")
                        val downloadSuccess = downloadFile(webGetUrl() + "/" + WEB_RECEIVED_URL, zipfile)

                        if (downloadSuccess) {
                            val unzipUtil = UnzipUtil(zipfile.path, myDir.path)
                            // Extracts into the same Reticles directory that getReticleImage and
                            // getPreviewImage read from.
                            unzipUtil.unzip()

                            val abreticles: MutableList<ABReticle> = ArrayList()

                            for (rapi in reticleResponse.reticles!!) {
                                // The per-entry try means a malformed entry is logged and left
                                // out, while the rest of the release is still saved.
                                try {
                                    val abreticle = ABReticle()
                                    abreticle.id = rapi.id
                                    abreticle.revision = rapi.revision
                                    abreticle.name = rapi.name
                                    abreticle.brand = rapi.brand
                                    abreticle.scope = rapi.scope
                                    abreticle.centerx = rapi.centerx.toInt()
                                    abreticle.centery = rapi.centery.toInt()

                                    val arrayDrop: MutableList<Double> = ArrayList()
                                    var arrayItem = rapi.dropData.split(*arrayOf(",")).toTypedArray()
                                    for (i in arrayItem) {
                                        arrayDrop.add(i.toDouble())
                                    }
                                    abreticle.dropData = arrayDrop.toMutableList()

                                    // yposData is optional; when it is null the ABReticle keeps
                                    // its own default for that field.
                                    if (rapi.yposData != null) {
                                        val arrayYPos: MutableList<Int> = ArrayList()
                                        arrayItem = rapi.yposData!!.split(*arrayOf(",")).toTypedArray()
                                        for (i in arrayItem) {
                                            arrayYPos.add(i.toInt())
                                        }
                                        abreticle.yposData = arrayYPos
                                    }

                                    abreticle.reticle = rapi.reticle
                                    abreticle.scopeunits = rapi.scopeunits
                                    // Unparseable numeric strings fall back to 1.0, and the zoom
                                    // fields also fall back to 1.0 when they are null.
                                    abreticle.ppm = rapi.ppm.toDoubleOrNull() ?: 1.0
                                    abreticle.min_zoom = rapi.min_zoom?.toDoubleOrNull() ?: 1.0
                                    abreticle.max_zoom = rapi.max_zoom?.toDoubleOrNull() ?: 1.0
                                    abreticle.base_zoom = rapi.base_zoom?.toDoubleOrNull() ?: 1.0
                                    abreticle.tags = rapi.tags
                                    // Only the value 1 marks a reticle active; any other number
                                    // gives false.
                                    abreticle.active = if (rapi.active == 1) true else false
                                    abreticle.isSecondFocalPlane = rapi.isSecondFocalPlane
                                    abreticles.add(abreticle)
                                } catch (exc: Exception) {
                                    Log.e("Reticles", exc)
                                }
                            }

                            // Only the entries that converted are saved, and a null ReleaseDate is
                            // stored as an empty string.
                            save(abreticles.toList(), reticleResponse.FileVersion, reticleResponse.ReleaseDate ?: "")

                            val broadcastIntent = Intent()
                            broadcastIntent.action = ACTION_RETICLESUPDATED
                            context.sendBroadcast(broadcastIntent)

                            return@launch
                        } else {
                            val broadcastIntent = Intent()
                            broadcastIntent.action = ACTION_RETICLESUPDATEFAILED
                            context.sendBroadcast(broadcastIntent)

                            return@launch
                        }
                    } else {
                        val broadcastIntent = Intent()
                        broadcastIntent.action = ACTION_RETICLESUPDATEFAILED
                        context.sendBroadcast(broadcastIntent)

                        return@launch
                    }
                } catch (exc: Exception) {
                    exc.localizedMessage
                    val broadcastIntent = Intent()
                    broadcastIntent.action = ACTION_RETICLESUPDATEFAILED
                    context.sendBroadcast(broadcastIntent)
                }
            } else {
                val broadcastIntent = Intent()
                broadcastIntent.action = ACTION_RETICLESUPDATEFAILED
                context.sendBroadcast(broadcastIntent)
            }
        }
    }

    /**
     * Streams the response into the file in 4096-byte chunks and returns false on an IOException,
     * which includes a malformed URL, or on OutOfMemoryError; any other exception reaches the
     * catch in downloadUpdate.
     */
    private fun downloadFile(file_url: String, file: File): Boolean {
        Log.i("Reticle", "Download file")
        try {
            val url = URL(file_url)
            val connection = url.openConnection()
            connection.connect()
            // download the file

            val input: InputStream = connection.getInputStream()
            input.use {
                val output = FileOutputStream(file)
                output.use {
                    val data = ByteArray(4096)
                    var count: Int = 0
                    // The lambda assigns count and then yields it, so the loop stops when read
                    // returns -1 at end of stream.
                    while ({ count = input.read(data); count }() != -1) {
                        // writing data to file
                        output.write(data, 0, count)
                    }
                }
            }
        } catch (e: IOException) {
            return false
        } catch (e: OutOfMemoryError) {
            return false
        }

        return true
    }
    //endregion

    fun getLocalVersion(): Int {
        // Returns 0 when no version was stored or preferences throw, so any server FileVersion of
        // 1 or more looks newer.
        var version = 0
        try {
            version = preferences().getInt(PREFS_VERSION, 0)
        } catch (exc: Exception) {}

        return version
    }

    /**
     * Falls back to a fixed default timestamp when no release date was stored or preferences
     * throw.
     */
    fun getLocalReleaseDate(): String? {
        var date: String? = "2017-03-20 17:35:20"
        try {
            date = preferences().getString(PREFS_RELEASE, "2017-03-20 17:35:20")
        } catch (exc: java.lang.Exception) { }

        return date
    }

    /**
     * Keeps the list but stores version 0 and the default date, so the next checkForUpdate reports
     * any positive server version; when filterTags is set, only the tag-matching reticles are
     * written back.
     */
    fun clearLocal() {
        val reticles: List<ABReticle> = localReticles()
        save(reticles, 0)
    }

    /**
     * A linear scan over localReticles(), so it only finds reticles that pass the current
     * filterTags.
     */
    fun getReticleByID(id: Int): ABReticle? {
        val reticles: List<ABReticle> = localReticles()
        for (reticle in reticles) {
            if (reticle.id == id)
                return reticle
        }

        return null
    }

    /**
     * filterTags is comma separated, for example "hunting, mil" gives ["hunting", " mil"], and
     * each piece is trimmed during matching.
     */
    fun localReticles(): List<ABReticle> {
        var tags = filterTags
        if (tags.isEmpty()) {
            return localReticles(listOf())
        } else {
            return localReticles(tags.split(","))
        }
    }

    /**
     * The cache is loaded from preferences once; a missing or empty JSON value caches an empty
     * list, so preferences are not read again until save or cache replaces it.
     */
    fun localReticles(withTags: List<String>): List<ABReticle> {
        if (localData == null) {
            val json = preferences().getString(PREFS, "")
            if (json != null && json != "") {
                val type = object : TypeToken<List<ABReticle?>?>() {}.type
                localData = Gson().fromJson<List<ABReticle>>(json, type)
            }
        }

        if (localData == null) {
            localData = listOf()
        }

        // Returns a copy, so callers that cast and modify the result do not change the shared
        // cache.
        var data: MutableList<ABReticle> = localData!!.toMutableList()
        val taggedData: MutableList<ABReticle> = mutableListOf()

        if (withTags.size == 0)
            return data

        for (entry in data) {
            // Every requested tag must appear, case-insensitively, as a substring of entry.tags,
            // and an entry with null tags never matches. For example, tags "Hunting,MIL" pass for
            // ["mil"] but fail for ["mil", "tactical"].
            val valid = withTags.all { tag -> entry.tags?.contains(tag.trim(), true) == true }
            if (valid) {
                taggedData.add(entry)
            }
        }

        return taggedData
    }

    /**
     * True means the reticle is excluded: the filter is non-empty and matches none of name, brand,
     * reticle or scope as a case-insensitive substring. A null or empty filter excludes nothing.
     */
    fun isFiltered(filter: String?, reticle: ABReticle): Boolean {
        return (filter != null && filter != "" &&
                !reticle.name.contains(filter, true) &&
                !reticle.brand.contains(filter, true) &&
                !reticle.reticle.contains(filter, true) &&
                !reticle.scope.contains(filter, true))
    }

    fun getReticleBrands(): ArrayList<RLReticleData> {
        return getReticleBrands(null)
    }

    /**
     * Brand keys are compared exactly, so "acme" and "Acme" form separate rows. A brand with 3
     * matching reticles yields ("Acme", "3 Reticles"), and one with 1 yields "1 Reticle".
     */
    fun getReticleBrands(filter: String?): ArrayList<RLReticleData> {
        val reticles = localReticles()
        val brands: ArrayList<RLReticleData> = ArrayList<RLReticleData>()
        val reticleCount = mutableMapOf<String, Int>()

        //Count reticles per brand
        for (reticle in reticles) {
            if (!isFiltered(filter, reticle)) {
                val key = reticle.brand
                if (!reticleCount.containsKey(reticle.brand)) {
                    reticleCount[key] = 0
                }
                reticleCount[key] = reticleCount[key]!! + 1
            }
        }

        for (key in reticleCount.keys) {
            val rs = if (reticleCount[key]!! > 1) { "Reticles" } else { "Reticle" }
            val d = String.format("%d %s", reticleCount[key], rs)
            brands.add(RLReticleData(key, d))
        }

        Collections.sort(brands, StringCompareDown())

        return brands
    }

    fun getScopesByBrand(brand: String): ArrayList<RLReticleData> {
        return getScopesByBrand(brand, null)
    }

    /**
     * The brand is matched case-insensitively, but scopes are grouped by exact name, and each
     * row's reticleID is the id of the last reticle in that group, in list order.
     */
    fun getScopesByBrand(brand: String, filter: String?): ArrayList<RLReticleData> {
        val reticles = localReticles()
        val props: ArrayList<RLReticleData> = ArrayList<RLReticleData>()
        val reticleCount = mutableMapOf<String, MutableList<Int>>()

        //Sort reticles into scope groups
        for (reticle in reticles) {
            if (reticle.brand.equals(brand, true) && !isFiltered(filter, reticle)) {
                val key = reticle.scope
                if (!reticleCount.containsKey(key)) {
                    reticleCount[key] = mutableListOf()
                }
                reticleCount[key]?.add(reticle.id)
            }
        }

        for (key in reticleCount.keys) {
            val rs = if (reticleCount[key]!!.size > 1) { "Reticles" } else { "Reticle" }
            val d = String.format("%d %s", reticleCount[key]!!.count(), rs)
            val prop = RLReticleData(key, d)
            prop.reticleID = reticleCount[key]!!.last()
            props.add(prop)
        }

        Collections.sort(props, StringCompareDown())

        return props
    }

    fun getScopesByBrandAndScope(brand: String, scope: String): ArrayList<RLReticleData> {
        return getScopesByBrandAndScope(brand, scope, "")
    }

    /**
     * Brand and scope must match exactly; the two-argument overload passes "" as the filter, which
     * excludes nothing.
     */
    fun getScopesByBrandAndScope(brand: String, scope: String, filter: String): ArrayList<RLReticleData> {
        val reticles = localReticles()
        val props: ArrayList<RLReticleData> = ArrayList<RLReticleData>()
        val filteredReticles = mutableListOf<ABReticle>()

        //Collect reticles matching brand and scope
        for (reticle in reticles) {
            if (reticle.brand == brand && reticle.scope == scope && !isFiltered(filter, reticle)) {
                filteredReticles.add(reticle)
            }
        }

        for (reticle in filteredReticles) {
            // The subtitle is the zoom range with no decimals, for example min 3.0 and max 18.0
            // give "3x - 18x".
            val prop = RLReticleData(reticle.name, String.format("%.0fx - %.0fx", reticle.min_zoom, reticle.max_zoom))
            prop.reticleID = reticle.id
            props.add(prop)
        }

        Collections.sort(props, StringCompareDown())

        return props
    }

    /**
     * Stores the fixed default timestamp as the release date.
     */
    fun save(data: List<ABReticle>, version: Int) {
        save(data, version, "2017-03-20 17:35:20")
    }
    /**
     * Writes the JSON list, the version and the date under their own keys, then replaces the cache
     * so localReticles sees the new list without reading preferences again.
     */
    fun save(data: List<ABReticle>, version: Int, date: String) {
        editPreferences().putString(PREFS, Gson().toJson(data)).apply()
        editPreferences().putInt(PREFS_VERSION, version).apply()
        editPreferences().putString(PREFS_RELEASE, date).apply()
        cache(data)
    }

    /**
     * Replaces the shared in-memory list without writing to preferences.
     */
    fun cache(data: List<ABReticle>) {
        localData = data
    }

    fun initFromResource() {
    }

    /**
     * The comparator used for all three listings, which orders rows by whatever compareTitle
     * returns.
     */
    class StringCompareDown : RLReticleDataComparator() {
        override fun compare(o1: RLReticleData, o2: RLReticleData): Int {
            return compareTitle(o1, o2)
        }
    }

    companion object {
        /**
         * The first manager constructed, as set in init.
         */
        @JvmField
        var instance: ReticleManager? = null
        /**
         * A comma-separated tag list applied by the no-argument localReticles and, through it, by
         * every lookup and listing; an empty string disables filtering.
         */
        @JvmField
        var filterTags: String = ""

        //region Variables
        private var localData: List<ABReticle>? = null
        var PREF_RETICLELIBRARY = "RETICLELIBRARY"

        private val WEB_URL = "https://api.vendor.example/"
        private val WEB_GET_URL = "https://cdn.vendor.example"

        /**
         * Set from LinkURL in downloadUpdate and appended to the CDN base to locate the zip.
         */
        private var WEB_RECEIVED_URL = ""

        /**
         * Broadcast action names; receivers must register for these exact strings to learn about
         * update results.
         */
        @JvmField
        val ACTION_RETICLEUPDATEAVAILABLE = "ACTION_RETICLEUPDATEAVAILABLE"
        @JvmField
        val ACTION_RETICLESUPDATED = "ACTION_RETICLESUPDATED"
        @JvmField
        val ACTION_RETICLESUPDATEFAILED = "ACTION_RETICLESUPDATEFAILED"

        /**
         * Preference keys for the JSON reticle list, the saved FileVersion and the release date.
         */
        @JvmField
        val PREFS = "RETICLELIBRARY"
        @JvmField
        val PREFS_VERSION = "RETICLELIBRARY_VERSION"
        @JvmField
        val PREFS_RELEASE = "RETICLELIBRARY_RELEASE"
        //endregion
    }
}
