/*
 * Keeps the in-memory profile list and active profile, and mirrors changes to the web when live
 * sync is on. This state lives in the companion object, so all instances share one list, and the
 * first instance created while it is empty loads it from LocalProfileStorage. Add, update and
 * remove change that list. They then send the change through ProfileManager when liveSync is set,
 * a syncMap exists and Firebase reports a signed-in user. The WithoutSync variants skip that step.
 * saveProfiles writes the list back with the active index.
 */
package com.telradex.common

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.telradex.common.auth.Firebase
import com.telradex.common.model.GunProfile
import com.telradex.common.model.Profile
import com.telradex.common.model.SyncMap
import java.util.ArrayList

class LocalProfileManager constructor(context: Context, preferencesManager: PreferencesManager) : ManagerBase(context)
{
    companion object {
        @JvmStatic
        var activeProfile : Profile? = null
        @JvmStatic
        var profiles : MutableList<Profile> = ArrayList<Profile>()
        @JvmStatic
        var liveSync: Boolean = false // master flag for syncing
        @JvmStatic
        var syncMap: SyncMap? = null
    }

    val prefs = preferencesManager

    init {
        // Restores only when the shared list is empty, so later instances keep edits that are not
        // yet saved.
        if(profiles.size == 0)
            restoreProfiles()
    }

    fun setActive(profile : Profile)
    {
        activeProfile = profile
        prefs.setScopeUnits(profile.scopeUnits)
    }

    fun addProfile(newProfile : Profile)
    {
        addProfileWithoutSync(newProfile)

        if(liveSync && syncMap != null && Firebase.IsSignedIn())
        {
            val profileManager = ProfileManager(getCtx())
            val profile = syncMap!!.toWebProfile(newProfile)
            profileManager.updateProfile(profile, false)
        }
    }

    /**
     * Same as addProfile, except that true is passed as updateProfile's second argument.
     */
    fun addProfileDeferred(newProfile : Profile)
    {
        addProfileWithoutSync(newProfile)

        if(liveSync && syncMap != null && Firebase.IsSignedIn())
        {
            val profileManager = ProfileManager(getCtx())
            val profile = syncMap!!.toWebProfile(newProfile)
            profileManager.updateProfile(profile, true)
        }
    }

    fun addProfileWithoutSync(newProfile : Profile)
    {
        profiles.add(newProfile)

        // The first profile added to an empty list becomes active.
        if(profiles.size == 1)
            activeProfile = newProfile
    }

    fun getActive() : Profile?
    {
        // With no active profile, the first one is chosen. Otherwise a new GunProfile is added and
        // becomes active because it is the only one, so the result is not null after this block.
        if(activeProfile == null)
        {
            if(profiles.size > 0)
                setActive(profiles[0])
            else
                addProfileWithoutSync(GunProfile())
        }

        return activeProfile
    }

    fun updateProfile(profile : Profile)
    {
        for (prof in profiles) {
                // Profiles are compared by guid, and the first match is updated in place before
                // the loop stops. An exception on one profile is logged to Crashlytics with that
                // profile's JSON, and the loop moves on to the next.
                try {
                if(prof.guid == profile.guid)
                {
                    prof.update(profile)

                    if (liveSync && syncMap != null && Firebase.IsSignedIn()) {
                        val profileManager = ProfileManager(getCtx())
                        val web_profile = syncMap!!.toWebProfile(prof)
                        profileManager.updateProfile(web_profile, false)
                    }
                    break
                }
            } catch (t: Exception) {
                val gson = Utilities.safeGson()
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.log("${gson.toJson(prof)}")
                    crashlytics.recordException(t)
                }
        }
    }

    fun updateProfileWithoutSync(profile : Profile)
    {
        for (prof in profiles) {
            if(prof.guid == profile.guid)
            {
                prof.update(profile)

                break
            }
        }
    }

    fun removeProfile(profile : Profile)
    {
        removeProfile(profile.guid)
    }

    fun removeLocalProfile(guid : String)
    {
        // Removes the first profile with this guid. If it was active, the first remaining profile
        // becomes active, set directly without updating the scope units preference.
        if(activeProfile?.guid.equals(guid))
        {
            activeProfile = null
        }

        var remove_local_index = -1
        for (x in 0 until profiles.size) {
            if(profiles[x].guid.equals(guid))
            {
                remove_local_index = x
                break
            }
        }

        if(remove_local_index != -1)
            profiles.removeAt(remove_local_index)

        if(activeProfile == null && profiles.size > 0)
            activeProfile = profiles[0]
    }

    fun removeProfile(guid : String)
    {
        // The local removal happens first, whether or not the delete is then sent.
        removeLocalProfile(guid)

        if (liveSync && syncMap != null && Firebase.IsSignedIn()) {
            val profileManager = ProfileManager(getCtx())
            profileManager.deleteProfile(guid)
        }
    }

    fun removeProfileWithoutSync(profile : Profile)
    {
        if(activeProfile?.guid.equals(profile.guid))
        {
            activeProfile = null
        }

        var remove_local_index = -1
        for (x in 0 until profiles.size) {
            if(profiles[x].guid.equals(profile.guid))
            {
                remove_local_index = x
                break
            }
        }

        if(remove_local_index != -1)
            profiles.removeAt(remove_local_index)

        if(activeProfile == null && profiles.size > 0)
            activeProfile = profiles[0]
    }

    // number is 1-based
    fun removeProfile(number : Int)
    {
        // Matched by equality rather than guid. Removing the active profile this way leaves
        // activeProfile null until getActive or saveProfiles picks one. Number 1 removes index 0,
        // and a number outside 1..size throws.
        if(activeProfile == profiles[number-1])
            activeProfile = null

        profiles.removeAt(number-1)
    }

    fun saveProfiles()
    {
        val store = LocalProfileStorage(getCtx())
        // Ensures an active profile whenever any exist, so its index is written as the active
        // flag; -1 flags none.
        if(activeProfile == null && profiles.size > 0)
            activeProfile = profiles[0]

        if(activeProfile != null)
        {
            // save scope units
            prefs.setScopeUnits(activeProfile!!.scopeUnits)
            val indx = getActiveIndex()
            store.saveProfiles(profiles, indx)
        }
        else
            store.saveProfiles(profiles, -1)
    }

    fun getActiveIndex() : Int
    {
        if(activeProfile == null)
            return -1

        // Matched by guid, giving -1 when no profile is active or the active one is no longer in
        // the list.
        for (x in 0 until profiles.size) {
            val guid = profiles[x].guid
            if(guid == activeProfile?.guid)
                return x
        }

        return -1
    }

    fun getProfileByName(name: String): Profile?
    {
        for (x in 0 until profiles.size) {
            // Compares the pro field with name and returns the first match.
            if(profiles[x].pro.equals(name))
                return profiles[x]
        }

        return null
    }

    fun getProfileByGUID(guid: String): Profile?
    {
        for (x in 0 until profiles.size) {
            if(profiles[x].guid.equals(guid))
                return profiles[x]
        }

        return null
    }

    fun restoreProfiles()
    {
        val store = LocalProfileStorage(getCtx())
        val json_objects = store.loadProfiles()
        val profiles_to_add: MutableList<Profile> = ArrayList()

        for(json_profile in json_objects)
        {
            // Every stored entry is rebuilt as a GunProfile, whatever type it was saved with.
            val profile = GunProfile()

            // restore the embedded JSON goodness
            profile.JSONToProfile(json_profile.getProfileJSON())

            // set to active if necessary
            if(json_profile.getActive())
            {
                // If several entries are flagged active, the last one wins.
                activeProfile = profile
                prefs.setScopeUnits(profile.scopeUnits)
            }

            profiles_to_add.add(profile)
        }

        // if there is no activeProfile, force first object to be the activeProfile
        if(profiles_to_add.size > 0 && activeProfile == null)
        {
            activeProfile = profiles_to_add[0]
            prefs.setScopeUnits(profiles_to_add[0].scopeUnits)
        }

        // now set all of the profiles to be used
        profiles = profiles_to_add
    }

    fun getMeta(id: String, sKey: String) : String? {

        // The key is sKey, an underscore and id, so sKey "scope" and id "7" give "scope_7"; with
        // nothing stored, the empty default comes back.
        val w = prefs.preferences().getString(sKey+"_"+id, "")

        return w
    }

    fun storeMeta(id: String, sKey: String, data: Map<String, ByteArray>) {
        val w = convertMapToJson(data)

        prefs.preferences().edit().putString(sKey+"_"+id, w).apply()
    }

    fun removeMeta(id: String, sKey: String) {
        prefs.preferences().edit().remove(sKey+"_"+id).apply()
    }

    private fun convertMapToJson(data: Map<String, ByteArray>): String {
        val gson = Gson()
        // Gson writes each ByteArray as a JSON array of numbers.
        val json = gson.toJson(data)

        return json
    }
}
