/*
 * Keeps the saved Bluetooth devices as a Gson JSON array in preferences under
 * PREF_BT_SAVEDDEVICES, re-read on each call and matched by address. A saved device needs no PIN,
 * so showPinEntry returns at once for it. For any other device it starts pairing and shows a
 * numeric PIN dialog. A matching PIN saves the device and calls back. The companion requests the
 * Bluetooth and location permissions.
 */
package com.telradex.common.bluetooth

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telradex.common.ManagerBase
import com.telradex.common.model.LanguageHandler

class BTService(context: Context) : ManagerBase(context) {
    fun removeSavedDevice(device: BTDevice) {
        var deviceItem: BTDevice? = null
        // The "[]" default makes a missing preference parse as an empty list.
        val json = preferences().getString(PREF_BT_SAVEDDEVICES, "[]")
        val type = object : TypeToken<List<BTDevice?>?>() {}.type
        val itemList: MutableList<BTDevice> = Gson().fromJson(json, type)
        for(item in itemList) {
            if(item.address == device.address) {
                deviceItem = item
                break
            }
        }
        // Removes only the first entry with the address; with no match the preferences are left
        // untouched.
        if(deviceItem != null) {
            itemList.remove(deviceItem)
            editPreferences()
                .putString(PREF_BT_SAVEDDEVICES, Gson().toJson(itemList))
                .commit()
        }
    }

    fun checkIfPinRequired(device: BTDevice): Boolean {
        // if pin is required return true. else return false



        val json = preferences().getString(PREF_BT_SAVEDDEVICES, "[]")
        val type = object : TypeToken<List<BTDevice?>?>() {}.type
        val itemList: MutableList<BTDevice> = Gson().fromJson(json, type)
        // A saved device's stored name is replaced by the given one and written back, so renames
        // persist; only the first matching entry is updated.
        for(item in itemList) {
            if(item.address == device.address) {
                item.name = device.name
                // Update preferences - this is for name changes..
                editPreferences()
                    .putString(PREF_BT_SAVEDDEVICES, Gson().toJson(itemList))
                    .commit()
                return false
            }
        }



        // Unsaved address: a PIN is required.
        return true
    }

    fun showPinEntry(activity: Activity, device: BTDevice, validPinEntered: () -> Unit, invalidPinEntered: () -> Unit, pinDismissed: () -> Unit) {
        // Known device: returns with no dialog and no callback.
        if(!checkIfPinRequired(device)) return

        // Read once here; the OK handler writes this snapshot back.
        val json = preferences().getString(PREF_BT_SAVEDDEVICES, "[]")
        val type = object : TypeToken<MutableList<BTDevice?>?>() {}.type
        val itemList: MutableList<BTDevice> = Gson().fromJson(json, type)

        // Pairing starts before the user types anything.
        BluetoothLeService.mBluetoothLeService.startPairing(device.name)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LanguageHandler.instance.getString("ct_bt_pin_title"))  // Set the alert dialog title
        builder.setMessage(LanguageHandler.instance.getString("ct_bt_pin_message"))

        val input = LinearLayout(activity)

        input.orientation = LinearLayout.VERTICAL
        input.gravity = Gravity.CENTER_HORIZONTAL
        val pinEdit = EditText(activity)
        pinEdit.isSingleLine = true
        pinEdit.inputType = InputType.TYPE_CLASS_NUMBER
        pinEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f)
        input.setPadding(80,0,80,0)
        input.addView(pinEdit)
        builder.setView(input)

        val service = this

        // Display a positive button on alert dialog
        builder.setPositiveButton(LanguageHandler.instance.getString("ct_bt_pin_ok")) { _, _ ->
            try {
                // check pin
                val pin_code = pinEdit.text.toString().toInt()
                if(pin_code == BluetoothLeService.pin_code) {
                    // check if its in there already or not. If not add it as an item.
                    try {
                        var done = true
                        for(item in itemList) {
                            if(item.address == device.address) {
                                done = false
                            }
                        }
                        // done stays true only if no saved entry has this address, so duplicates
                        // are not added.
                        if(done) {
                            itemList.add(device)
                            service.editPreferences()
                                .putString(PREF_BT_SAVEDDEVICES, Gson().toJson(itemList))
                                .commit()
                        }
                    } catch (ex: Exception) {

                    }

                    // Runs even if saving threw, since the inner catch swallows that.
                    validPinEntered()
                } else {
                    invalidPinEntered()
                }

            } catch (ex: Exception) {
                // Also reached when validPinEntered itself throws.
                invalidPinEntered()
            }
        }

        // Also fires after the positive button closes the dialog, so a valid PIN triggers
        // validPinEntered and then pinDismissed.
        builder.setOnDismissListener { pinDismissed() }


        // Finally, make the alert dialog using builder
        val dialog: AlertDialog = builder.create()
        // Set before show so the keyboard opens with the dialog.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.setOnShowListener {
            pinEdit.requestFocus()
        }
        dialog.show()
        // Looked up after show, once the dialog's content has been built.
        dialog.findViewById<TextView>(android.R.id.message)!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14f)


    }

    companion object {
        const val PREF_BT_SAVEDDEVICES = "PREF_BT_SAVEDDEVICES"
        private const val INITIAL_PERMISSIONS_REQUEST: Int = 1337
        private val INITIAL_PERMS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_CONNECT
        )

        // Asks the user for the location and Bluetooth permissions
        fun setupBluetooth(activity: Activity) {
            // The system prompts only for those of the four permissions not yet granted.
            activity.requestPermissions(INITIAL_PERMS, INITIAL_PERMISSIONS_REQUEST)
        }
    }
}
