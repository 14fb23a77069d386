/*
 * Keeps a library of gun profiles in shared preferences, mirrors it to a profiles web API and runs
 * an optional timed background sync. Every read goes through localProfiles(), which lazily loads
 * the stored JSON into the static localData response; edits change that shared object and then
 * either only cache it or save it and start a sync. A sync first pushes local creates, updates and
 * soft deletes, matching entries by gunProfileID and dirty/deleted flags, then pulls the server
 * list and merges still-unpushed local entries back in by GUID. Mutations of the list are guarded
 * by the static syncLock, while network calls run on Dispatchers.IO outside it. A separate pair of
 * save/load methods stores numbered GunProfile JSON slots and flags a Bluetooth sync when the
 * saved JSON changes.
 */
package com.telradex.common

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.telradex.common.auth.Firebase
import com.telradex.common.bluetooth.BluetoothLeService
import com.telradex.common.model.APIResponse
import com.telradex.common.model.GunProfile
import com.telradex.common.model.JWTResponse
import com.telradex.common.model.ProfileDeletedResponse
import com.telradex.common.model.profile.Gun

import java.net.URLEncoder
import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no profile data of its own: the library, lock and filter live in the companion, so every
 * instance reads and writes the same state.
 */
class ProfileManager : ManagerBase {
    /**
     * Only the first constructed manager becomes the static instance; later ones work on the same
     * static data but are not published there.
     */
    constructor(context: Context) : super(context) {
        this.context = context
        if (instance == null) {
            instance = this
        }
    }

    /**
     * A null or non-positive interval becomes 0, for example -5 gives 0, and startSync then does
     * nothing, so the one-minute default only applies through the single-argument constructor.
     */
    constructor(context: Context, pollingInterval: Long?) : this(context) {
        mInterval = (pollingInterval?.let { if (it <= 0) 0L else it }) ?: 0L
    }

    var context: Context

    private var mHandler: Handler? = Handler(Looper.getMainLooper())
    private var mInterval = 60 * 1000L // one minute unless a polling interval is given
    /**
     * Each tick starts a background sync and reschedules itself on the main looper; the finally
     * keeps the loop alive even if starting the sync throws, until stopSync removes the pending
     * callback.
     */
    var mSyncTask: Runnable = object : Runnable {
        override fun run() {
            try {
                syncInBackground()
            } finally {
                mHandler?.postDelayed(this, mInterval)
            }
        }
    }

    // the profiles server's address, a setting that defaults to the cloud
    private fun baseUrl(): String = preferences().getString("PROFILES_URL", "https://profiles.cloud.example")!!

    /**
     * Because filterTags starts as an empty string rather than null, the withTags query is
     * appended, URL-encoded, unless it has been set to null.
     */
    private suspend fun getJWTResponse(): String? = withContext(Dispatchers.IO) {
        var url: String
        if (filterTags != null)
            url = baseUrl() + "/api/Credential/?withTags=" + URLEncoder.encode(filterTags, "utf-8")
        else
            url = baseUrl() + "/api/Credential/"
        return@withContext getResponse(ctx, url)
    }

    private suspend fun getProfileDeletedResponse(guid: String): String? = withContext(Dispatchers.IO) {
        val url = baseUrl() + String.format("/api/GunProfile/isDeleted/%s", guid)
        return@withContext getResponse(ctx, url)
    }

    suspend fun getProfileResponse(): String? = withContext(Dispatchers.IO) {
        var url: String
        if (filterTags != null)
            url = baseUrl() + "/api/GunProfile/?withTags=" + URLEncoder.encode(filterTags, "utf-8")
        else
            url = baseUrl() + "/api/GunProfile/"
        return@withContext getResponse(ctx, url)
    }

    /**
     * Builds a fresh Gson on every access, configured to write nulls and NaN/Infinity values.
     */
    val gson: Gson
        get() {
            val gson =
                GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create()
            return gson
        }

    suspend fun createProfileResponse(gun: Gun): String? = withContext(Dispatchers.IO) {
        val myJson = gson.toJson(gun)
        return@withContext postResponse(
            ctx,
            baseUrl() + "/api/GunProfile/",
            myJson
        )
    }

    suspend fun updateProfileResponse(gun: Gun): String? = withContext(Dispatchers.IO) {
        val myJson = gson.toJson(gun)
        return@withContext postResponse(
            ctx,
            baseUrl() + "/api/GunProfile/?overwrite=1",
            myJson,
            "PUT"
        )
    }

    /**
     * Deletes on the server by numeric gunProfileID, so it is only meaningful for profiles that
     * have already been created there.
     */
    suspend fun deleteProfileResponse(gun: Gun): String? = withContext(Dispatchers.IO) {
        val url = baseUrl() + String.format(
            "/api/GunProfile/?gunProfileId=%d",
            gun.gunProfileID
        )
        return@withContext postResponse(
            ctx,
            url,
            null,
            "DELETE"
        )
    }

    /**
     * The request runs on IO and the handler is called on the main thread; the surrounding quote
     * characters are stripped from a non-null reply.
     */
    fun getJWT(handler: JWTResponse) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = getJWTResponse()
            withContext(Dispatchers.Main) {
                // the token comes back as a quoted JSON string
                if (response != null)
                    handler!!.onReceive(response.trim('"'))
                else
                    handler!!.onReceive(response)
            }
        }
    }

    /**
     * Reports true only when the reply parses and its data is exactly true; a null reply, null
     * data or false all report false, and the handler runs on the IO coroutine, not on the main
     * thread.
     */
    fun getIsDeleted(guid: String, handler: ProfileDeletedResponse) {
        CoroutineScope(Dispatchers.IO).launch {
            val strResponse = getProfileDeletedResponse(guid)
            var gson = GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create()
            var response: APIResponse<Boolean>? = gson.fromJson(strResponse, object : TypeToken<APIResponse<Boolean>>() {}.type)
            if (response != null && response.data != null && response.data == true) {
                handler!!.onReceive(true)
            } else {
                handler!!.onReceive(false)
            }
        }
    }

    suspend fun syncProfiles(): APIResponse<MutableList<Gun>>? {
        //
        // here we start with a local copy, not sure if we should always, but basically
        // if we cant talk to the cloud for whatever reason, everything should still work
        // i.e. offline profiles
        localProfiles()

        //
        // need to push first so our deletes catching properly
        try {
            // If the push throws, the pull is skipped and the local copy is returned unchanged, so
            // a failed push never has its pending changes overwritten.
            doPush()
        }
        catch (ex: Exception) {
            val errText = ex.localizedMessage
            return localProfiles()
        }

        //
        // then pull the server's copy and replace the local one with it
        try {
            // The network fetch happens before taking syncLock, so the lock is held only while the
            // reply is parsed and merged.
            val strGuns: String? = getProfileResponse()
            synchronized(syncLock) {
                if (strGuns != null) {
                    try {
                        val profileCollectionType = object : TypeToken<APIResponse<List<Gun?>?>?>() {}.type
                        // The server's list replaces the in-memory library. Profiles that are
                        // still unpushed are carried over from the previous local copy.
                        val previous = localData
                        // If the reply parses to null, localData becomes null, no broadcast is
                        // sent, and the next localProfiles() call reloads the stored library from
                        // preferences.
                        localData = gson.fromJson(strGuns, profileCollectionType)

                        if (localData != null) {
                            if (localData!!.data != null) {
                                for (i in 0 until localData!!.data!!.size) {
                                    // Server entries without a GUID get a random one here, because
                                    // keepUnpushed, updates and lookups all match profiles by
                                    // GUID.
                                    if (localData!!.data!![i].GUID == null || localData!!.data!![i].GUID == "")
                                        localData!!.data!![i].GUID = UUID.randomUUID().toString()
                                }
                                keepUnpushed(previous, localData!!.data!!)
                            }
                            // The merged list is persisted before listeners are told through the
                            // SYNC_PROFILES broadcast, so receivers reading the library see the
                            // new data.
                            save(localData!!)
                            var intent = Intent()
                            intent.action = "com.telradex.common.SYNC_PROFILES"
                            ctx.sendBroadcast(intent)
                        }
                    } catch (ex: Exception) {
                        // Any failure while parsing or merging leaves the previous library unsaved
                        // and sends SYNC_PROFILES_ERROR instead.
                        val errText = ex.localizedMessage
                        Log.e("Profiles", errText)
                        var intent = Intent()
                        intent.action = "com.telradex.common.SYNC_PROFILES_ERROR"
                        ctx.sendBroadcast(intent)
                    }
                } else {
                    var intent = Intent()
                    intent.action = "com.telradex.common.SYNC_PROFILES_ERROR"
                    ctx.sendBroadcast(intent)
                }
                getActiveProfile() // sets the active profile
            }
        }
        catch (ex: Exception) {
            val errText = ex.localizedMessage
        }

        return localProfiles()
    }

    /**
     * Pushes without pulling and reports whether doPush completed without throwing; failures of
     * single profiles are logged inside doPush and still count as success.
     */
    suspend fun pushProfiles(): Boolean
    {
        try
        {
            doPush()
        }
        catch (ex: Exception) {
            val errText = ex.localizedMessage
            return false
        }

        return true
    }

    /**
     * Walks a snapshot of the library and pushes each profile: ids of zero or below are created,
     * dirty ones are deleted or updated, and successes clear the dirty flag on the shared Gun
     * objects.
     */
    suspend private fun doPush() {
        //
        // here we start with a local copy
        val localResponse: APIResponse<MutableList<Gun>> = localProfiles()
        val gson =
            GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create()
        val shared = localResponse.data ?: return
        // The copy holds the same Gun objects, so flags set during the loop land in the library
        // while concurrent adds cannot disturb the iteration.
        val guns = synchronized(syncLock) { ArrayList(shared) }

        //
        // push the creates, deletes and updates of every local profile
        for (i in guns.indices) {
            try {

                //
                // if our GUN has a profileid of zero or below, it was created locally,
                // so call the create api
                // and handle the errors
                if (guns[i].gunProfileID <= 0) {
                    // This branch runs for every unpushed id regardless of the dirty or deleted
                    // flags.
                    val responseCreate = createProfileResponse(guns[i]!!)
                    val dataObjectType = object : TypeToken<APIResponse<Gun?>?>() {}.type
                    val gunCreated: APIResponse<Gun> = gson.fromJson(responseCreate, dataObjectType)
                    if (gunCreated.data != null && gunCreated.data!!.gunProfileID > 0) {
                        // On success the server id replaces the negative temporary id; a failed
                        // create leaves the temporary id, so the next push retries it.
                        markPushed(shared, guns[i], gunCreated.data!!.gunProfileID)
                        // Makes this response the in-memory library again after each success, so
                        // later reads see the cleared flags.
                        cache(localResponse)
                    }
                }
                else
                {
                    //
                    // don't worry about updating them if they are not dirty
                    if (guns[i].dirty) {

                        //
                        // profiles flagged as deleted are removed from the cloud
                        if (guns[i].deleted) {
                            // A deleted profile stays in the local list after the server delete;
                            // only its dirty flag is cleared, and the next pull decides whether it
                            // remains.
                            val responseDelete = deleteProfileResponse(guns[i]!!)
                            Log.i("cloud", responseDelete.toString())
                            val dataObjectType = object : TypeToken<APIResponse<Gun?>?>() {}.type
                            val profileDeleted: APIResponse<Gun> =
                                gson.fromJson(responseDelete, dataObjectType)
                            if (profileDeleted.data != null) {
                                synchronized(syncLock) { guns[i].dirty = false }
                                cache(localResponse)
                            }
                        } else {
                            //update the profile
                            val responseUpdate = updateProfileResponse(guns[i]!!)
                            val dataObjectType = object : TypeToken<APIResponse<Gun?>?>() {}.type
                            val gunUpdated: APIResponse<Gun> = gson.fromJson(responseUpdate, dataObjectType)
                            // An update counts as done only when the reply carries a profile with
                            // a positive id; otherwise the profile stays dirty and is retried on
                            // the next push.
                            if (gunUpdated.data != null && gunUpdated.data!!.gunProfileID > 0) {
                                synchronized(syncLock) { guns[i].dirty = false }
                                cache(localResponse)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                // A failure on one profile is logged and the loop moves on, so one bad profile
                // does not block the rest.
                val errText = ex.toString()
                Log.e("Error pushing profile", errText)
            }
        }
        // Persisting once at the end stores every flag and id change made during the loop.
        synchronized(syncLock) { save(localResponse) }
    }

    /**
     * Copies the new server id onto any other entries sharing the pushed profile's GUID, so
     * duplicates are not created again on the next push.
     */
    private fun markPushed(shared: MutableList<Gun>, gun: Gun, newId: Int) {
        synchronized(syncLock) {
            for (current in shared) {
                if (current !== gun && gun.GUID != null && current.GUID == gun.GUID)
                    current.gunProfileID = newId
            }
            gun.gunProfileID = newId
            gun.dirty = false
        }
    }

    /**
     * Carries from the old library every profile that still has local changes: dirty ones and
     * local-only ones that are not deleted. Synced clean profiles and local-only deleted ones are
     * dropped, since the server list already covers them or they never reached the server. For
     * example, an old profile with id -2 and GUID A, absent from the pulled list, is appended; an
     * old dirty profile with id 7 whose GUID sits at pulled index 3 replaces that entry.
     */
    private fun keepUnpushed(previous: APIResponse<MutableList<Gun>>?, pulled: MutableList<Gun>) {
        val old = previous?.data ?: return
        for (gun in old) {
            if ((gun.gunProfileID > 0 && !gun.dirty) || (gun.gunProfileID <= 0 && gun.deleted)) continue
            val index = pulled.indexOfFirst { it.GUID != null && it.GUID == gun.GUID }
            if (index >= 0) pulled[index] = gun else pulled.add(gun)
        }
    }

    /**
     * Sends a server delete without touching local state; true means the reply carried data.
     */
    suspend private fun silentDelete(gun: Gun) : Boolean {
        val gson =
            GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create()
        val responseDelete = deleteProfileResponse(gun!!)
        val dataObjectType = object : TypeToken<APIResponse<Gun?>?>() {}.type
        val profileDeleted: APIResponse<Gun> =
            gson.fromJson(responseDelete, dataObjectType)
        if (profileDeleted.data != null)
            return true
        else
            return false
    }

    /**
     * Sends a server create without touching local state, so the local profile keeps its temporary
     * id; true means the server returned a positive id.
     */
    suspend private fun silentCreate(gun: Gun) : Boolean {
        val gson =
            GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create()
        val responseCreate = createProfileResponse(gun!!)
        val dataObjectType = object : TypeToken<APIResponse<Gun?>?>() {}.type
        val gunCreated: APIResponse<Gun> = gson.fromJson(responseCreate, dataObjectType)
        if (gunCreated.data != null && gunCreated.data!!.gunProfileID > 0)
        {
            return true
        }
        return false
    }

    /**
     * True as soon as any profile has a negative id or is dirty; an id of exactly 0 that is clean
     * does not count.
     */
    fun pushNeeded(): Boolean {
        //
        // here we start with a local copy
        val localResponse: APIResponse<MutableList<Gun>>? = localProfiles()
        val data = localResponse?.data

        if (data != null) {
            for (localGun in data) {
                if (localGun != null) {
                    if (localGun.gunProfileID < 0 || localGun.dirty == true)
                        return true
                }
            }
        }
        return false
    }

    /**
     * Returns server profiles that are newer than the local copy: those with no GUID, or whose
     * Revision is higher than the local profile with the same GUID, for example 5 against 3.
     * Server profiles not found locally are skipped, and a missing or unparseable reply gives an
     * empty list.
     */
    suspend fun getChangesFromServer(): MutableList<Gun> {
        var retVal : MutableList<Gun> = ArrayList<Gun>()
        val strGuns: String? = getProfileResponse()

        if (strGuns != null) {
            try {
                val profileCollectionType = object : TypeToken<APIResponse<List<Gun?>?>?>() {}.type
                val allGuns = gson.fromJson<APIResponse<List<Gun>>>(strGuns, profileCollectionType)
                if (allGuns != null && allGuns.data != null) {
                    for (i in allGuns.data!!.indices) {
                        if (allGuns.data!![i].GUID != null) {
                            var localGun = getProfileByGuid(allGuns.data!![i].GUID!!)
                            if (localGun == null) {
                                continue
                            }
                            else {
                                if (allGuns.data!![i].Revision > localGun.Revision) {
                                    retVal.add(allGuns.data!![i])
                                }
                            }
                        }
                        else {
                            retVal.add(allGuns.data!![i])
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return retVal
    }

    /**
     * Does nothing unless Firebase reports a signed-in user; the sync runs on a new IO coroutine
     * and its result is discarded.
     */
    fun syncInBackground() {
        CoroutineScope(Dispatchers.IO).launch {
            if (Firebase.IsSignedIn()) {
                syncProfiles()
            }
        }
    }

    /**
     * Replaces the list with an empty one and persists it, erasing the stored library without
     * telling the server.
     */
    fun clearLocal() {
        val localResponse: APIResponse<MutableList<Gun>> = localProfiles()
        localResponse.data = ArrayList<Gun>()
        save(localResponse)
    }

    /// gets a list of profiles from the local storage on the device
    fun localProfiles(): APIResponse<MutableList<Gun>> {
        // Preferences are read only while nothing is cached; after that the same in-memory object
        // is returned, so callers that change it change the shared library.
        if (localData == null) {
            val strGuns = preferences().getString("PROFILELIBRARY", "")
            if (strGuns != null && strGuns != "") {
                val profileCollectionType = object : TypeToken<APIResponse<List<Gun?>?>?>() {}.type
                val gunCollection = gson.fromJson<Any>(strGuns, profileCollectionType)
                localData = gunCollection as APIResponse<MutableList<Gun>>?
            }
        }
        if (localData != null && localData!!.data != null) return localData!!
        // A missing or empty store, or stored data without a list, yields an empty library that is
        // cached but not written until save() is called.
        localData = APIResponse<MutableList<Gun>>()
        localData!!.data = ArrayList<Gun>()
        return localData!!
    }

    fun setActiveProfile(guid: String) {
        editPreferences().putString("PROFILE_ACTIVEGUID", guid).apply()
    }

    /**
     * Falls back to the first profile in the library and stores its GUID when the saved active
     * GUID matches nothing; returns null only when the library is empty.
     */
    fun getActiveProfile(): Gun? {
        var theReturn: Gun? = null
        val activeguid = preferences().getString("PROFILE_ACTIVEGUID", "")
        if (activeguid != null) {
            theReturn = getProfileByGuid(activeguid)
        }
        if (theReturn == null) {
            val localResponse: APIResponse<MutableList<Gun>>? = localProfiles()
            if (localResponse!!.data != null && localResponse!!.data!!.size > 0) {
                setActiveProfile(localResponse!!.data!![0].GUID!!)
                theReturn = localResponse!!.data!![0]
            }
        }
        return theReturn
    }

    /// persist whatever data we are given to local storage
    fun save(data: APIResponse<MutableList<Gun>>) {
        editPreferences().putString("PROFILELIBRARY", gson.toJson(data)).apply()
        editPreferences().putString("PROFILELIBRARY_VERSION", getISODate(Date())).apply()
        cache(data)
    }

    /// just keep in memory
    fun cache(data: APIResponse<MutableList<Gun>>) {
        localData = data
    }

    /**
     * A linear scan that returns the first profile whose GUID equals the given one.
     */
    fun getProfileByGuid(gunid: String): Gun? {
        val localResponse: APIResponse<MutableList<Gun>>? = localProfiles()
        var theReturn: Gun? = null
        val data = localResponse?.data

        if (data != null) {
            for (localGun in data) {
                if (localGun != null) {
                    if (localGun.GUID.equals(gunid) == true)
                    {
                        theReturn = localGun
                        break
                    }
                }
            }
        }
        return theReturn
    }

    /**
     * Without defer the library is saved and a background sync starts; with defer the change stays
     * in memory until a later save.
     */
    fun createProfile(gun: Gun, defer: Boolean = false) {
        synchronized(syncLock) {
            val localResponse: APIResponse<MutableList<Gun>> = localProfiles()
            // locally created profiles get unique negative ids until the cloud assigns one
            var tempCount = -1
            if (localResponse!!.data != null) {
                for (i in localResponse!!.data!!.indices) {
                    // The temporary id ends strictly below every existing id and at most -1: for
                    // ids 5, -1, -3 it moves to -2 at -1, then to -4 at -3, giving -4.
                    if (localResponse!!.data!![i].gunProfileID <= tempCount) tempCount = localResponse!!.data!![i].gunProfileID - 1
                }
            }
            gun.gunProfileID = tempCount
            gun.dirty = true
            localResponse.data?.add(gun)
            if (defer == false) {
                save(localResponse)
                syncInBackground()
            } else {
                cache(localResponse)
            }
        }
    }

    /**
     * The gun's GUID must be non-null, since the !! throws otherwise. An existing profile with
     * that GUID is replaced, but its gunProfileID and weapon ids are copied onto the new object
     * first, so the server identity survives the edit.
     */
    fun updateProfile(gun: Gun, defer: Boolean = false) {
        synchronized(syncLock) {
            var localResponse: APIResponse<MutableList<Gun>>? = null
            localResponse = localProfiles()
            gun.dirty = true
            if (getProfileByGuid(gun.GUID!!) != null)
            {
                for (i in 0 until localResponse!!.data!!.size) {
                    if (localResponse!!.data!![i].GUID.equals(gun.GUID)) {
                        gun.gunProfileID = localResponse!!.data!![i].gunProfileID
                        gun.weaponID = localResponse!!.data!![i].weaponID
                        if (gun != null && gun.Weapon != null)
                            gun.Weapon!!.WeaponID = localResponse!!.data!![i].weaponID ?: 0
                        gun.sight.WeaponID = localResponse!!.data!![i].weaponID
                        localResponse!!.data!!.set(i, gun)
                        break
                    }
                }
            }
            else {
                localResponse.data?.add(gun)
                save(localResponse)
            }

            if (defer == false) {
                save(localResponse)
                syncInBackground()
            } else {
                cache(localResponse)
            }
        }
    }

    /**
     * Every profile is soft-deleted through a deferred updateProfile, then saved and synced once;
     * the nested lock is reentrant, and replacing an entry by index is not a structural change, so
     * the loop keeps running.
     */
    fun deleteAll(defer: Boolean = false) {
        synchronized(syncLock) {
            var localResponse: APIResponse<MutableList<Gun>>? = localProfiles()
            val data = localResponse?.data
            if (data != null) {
                for (localGun in data) {
                    if (localGun != null) {
                        localGun.deleted = true
                        updateProfile(localGun, true)
                    }
                }
            }

            if (defer == false) {
                save(localResponse!!)
                syncInBackground()
            }
        }
    }

    /**
     * Deletes every local profile on the server directly, ignoring each result and leaving the
     * local library and its flags unchanged.
     */
    fun liveDeleteAll() {
        CoroutineScope(Dispatchers.IO).launch {
            if (Firebase.IsSignedIn() == false)
                return@launch

            var localResponse: APIResponse<MutableList<Gun>>? = localProfiles()
            val data = localResponse?.data
            if (data != null)
            {
                for (localGun in data) {
                    if (localGun != null)
                    {
                        silentDelete(localGun)
                    }
                }
            }

        }
    }

    /**
     * Creates the profile on the server only when signed in; the local copy keeps its temporary id
     * and dirty flag.
     */
    fun liveCreate(gun: Gun) {
        CoroutineScope(Dispatchers.IO).launch {
            if (Firebase.IsSignedIn() == true) {
                silentCreate(gun)
            }
        }
    }

    /**
     * Does nothing for an unknown GUID; otherwise the profile is marked deleted and dirty and
     * saved, and a background sync is started.
     */
    fun deleteProfile(gunid: String) {
        val gun = getProfileByGuid(gunid)
        if (gun != null) {
            //
            // only flag it as deleted, the cloud handles the delete on the next push
            gun.deleted = true
            updateProfile(gun)
        }
    }

    /**
     * Runs the first tick at once on the calling thread; later ticks run on the main looper every
     * mInterval milliseconds.
     */
    fun startSync() {
        if (mInterval > 0)
            mSyncTask.run()
    }

    fun stopSync() {
        mHandler?.removeCallbacks(mSyncTask)
    }

    // save the profile as the CurrentProfile
    fun saveProfile(profileNum: Int): Boolean {
        return saveProfile(profileNum, Globals.curProfile)
    }

    // save the selected profile
    fun saveProfile(
        profileNum: Int,
        profile: GunProfile?
    ): Boolean {
        // The profile must be non-null; it is stored under a key made of "profile" and the slot
        // number.
        var profile_string = ""
        profile_string = profile!!.ProfileToJson()

        editPreferences().putString("profile" + profileNum, profile_string)
        editPreferences().apply()

        // A Bluetooth sync is flagged only when the JSON differs from the last one saved through
        // this method.
        if (saved_profile_string != profile_string) BluetoothLeService.sync_needed =
            true

        saved_profile_string = profile_string
        // Reloads the current profile from the user's selected slot, which may differ from the
        // slot just written.
        loadProfile(PreferencesManager.curProfileNum)
        return true
    }

    fun loadProfile(
        profileNum: Int,
        profile: GunProfile?
    ) {
        val profile_string: String?
        profile_string = preferences().getString(
            "profile" + profileNum,
            "0"
        )
        // The default "0" means the slot was never saved; then the given profile is left
        // unchanged.
        if (profile_string != "0") profile!!.JSONToProfile(profile_string)
    }

    /**
     * Load the active profile
     */
    // load the current profile based on the number of the users currently
    // selected profile
    fun loadProfile(profileNum: Int) {
        loadProfile(profileNum, Globals.curProfile)
    }

    // update the editProfile variable with profileNum profile
    fun loadEditProfile(profileNum: Int) {
        loadProfile(profileNum, Globals.editProfile)
    }

    companion object {
        @JvmField
        var instance: ProfileManager? = null
        /**
         * The in-memory library shared by all instances; null means localProfiles() will reload it
         * from preferences.
         */
        var localData: APIResponse<MutableList<Gun>>? = null
        //
        // the last profile JSON we saved, used to tell when the device needs a sync
        @JvmField
        var saved_profile_string = ""
        @JvmField
        var last_setting_string = ""
        @JvmField
        var filterTags: String? = ""
        /**
         * Guards changes to the shared library between the sync coroutines and the edit methods;
         * JVM monitors are reentrant, so nested edits under it do not deadlock.
         */
        var syncLock = Object()
    }
}
