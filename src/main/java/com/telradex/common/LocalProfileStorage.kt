/*
 * Serializes the profile list to one JSON string in preferences and reads it back. saveProfiles
 * wraps each profile in a ProfileJSONObject holding its type, its own JSON, its list position as
 * weight and an active flag. loadProfiles parses the array and sorts it by weight, so the saved
 * order comes back. Both set the BLE service's sync flag.
 */
package com.telradex.common

import android.content.Context
import com.google.gson.Gson
import com.telradex.common.bluetooth.BluetoothLeService
import com.telradex.common.model.Profile
import com.telradex.common.model.ProfileJSONObject
import java.util.ArrayList

class LocalProfileStorage(context: Context) : ManagerBase(context)
{
    val KEY_PROFILES = "ABCTLLOCALPROFILES"

    fun saveProfiles(localData: List<Profile>, activeProfile: Int) {
        val json_objects = ArrayList<ProfileJSONObject>()

        val iterator = localData.iterator()
        var indexedValue = 0
        while (iterator.hasNext())
        {
            val index = indexedValue
            val profile: Profile = iterator.next()
            val obj = ProfileJSONObject()
            // Only the entry at the activeProfile index is flagged; -1 flags none.
            if(index == activeProfile)
                obj.setActive(true)
            // For three profiles with active index 1, the weights are 0, 1 and 2, and only the
            // second entry is flagged.
            obj.setWeight(indexedValue)
            obj.setType(profile.getJsonType())
            obj.setProfileJSON(profile.ProfileToJson())

            json_objects.add(obj)
            indexedValue += 1
        }

        val gson = Gson()
        val json = gson.toJson(json_objects)

        editPreferences().putString(KEY_PROFILES, json).apply() // async save

        // Notify the BLE service that everything needs to sync
        BluetoothLeService.sync_needed = true
    }

    fun loadProfiles(): List<ProfileJSONObject>
    {
        // A missing key gives an empty list.
        val json = preferences().getString(KEY_PROFILES, null)
            ?: return ArrayList<ProfileJSONObject>()

        val gson = Gson()
        val profiles_array = gson.fromJson(json, Array<ProfileJSONObject>::class.java)

        val localData: MutableList<ProfileJSONObject> = profiles_array.toMutableList()

        if(localData.size > 1)
            // Ascending weight restores the list positions recorded at save time.
            localData.sortBy { it.weight }

        // Notify the BLE service that everything needs to sync
        BluetoothLeService.sync_needed = true

        return localData
    }
}
