/*
 * Persists the Bluetooth device list as one JSON string in preferences and reads it back.
 * saveDevices copies each device's name, address and last-connected value into a JSON object and
 * serializes the array. loadDevices parses that array and sorts it by last-connected. Both set the
 * BLE service's sync flag.
 */
package com.telradex.common

import android.content.Context
import com.google.gson.Gson
import com.telradex.common.bluetooth.BTDevice
import com.telradex.common.bluetooth.BluetoothLeService
import com.telradex.common.model.BTDeviceJSONObject
import java.util.ArrayList

class LocalBTDeviceStorage(context: Context) : ManagerBase(context)
{
    val KEY_PROFILES = "ABCTLLOCALDEVICES"

    fun saveDevices(localData: List<BTDevice>) {
        val json_objects = ArrayList<BTDeviceJSONObject>()

        for(device: BTDevice in localData)
        {
            val obj = BTDeviceJSONObject()
            obj.setName(device.name)
            obj.setAddress(device.address)
            obj.setLastConnected(device.lastConnected)

            json_objects.add(obj)
        }

        val gson = Gson()
        val json = gson.toJson(json_objects)

        editPreferences().putString(KEY_PROFILES, json).apply() // async save

        // Notify the BLE service that everything needs to sync
        BluetoothLeService.sync_needed = true
    }

    fun loadDevices(): List<BTDeviceJSONObject>
    {
        // A missing key yields an empty list without parsing.
        val json = preferences().getString(KEY_PROFILES, null)
            ?: return ArrayList<BTDeviceJSONObject>()

        val gson = Gson()
        val device_array = gson.fromJson(json, Array<BTDeviceJSONObject>::class.java)

        val localData: MutableList<BTDeviceJSONObject> = device_array.toMutableList()

        if(localData.size > 1)
            // Ascending by lastConnected, so the entry with the smallest value comes first.
            localData.sortBy { it.lastConnected }

        // Notify the BLE service that everything needs to sync
        BluetoothLeService.sync_needed = true

        return localData
    }
}
