/*
 * Decides at startup whether the user must accept the current EULA version. It compares that
 * version with the one stored in preferences, configures EulaActivity through its static fields,
 * and then either launches it or closes the app after a decline.
 */
package com.telradex.common

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.telradex.common.Eula.EulaActivity

class EulaManager (val eulaVersion: Int, var eulaPath: String, val context: Context) : ManagerBase(context) {
    companion object {
        @JvmStatic
        var instance: EulaManager? = null
        var launchedEula = false
    }

    /**
     * Only the first manager created becomes the shared instance; later ones do not replace it.
     */
    init {
        if (instance == null)
            instance = this
    }

    val PREF_EULA_VERSION = "AB_EULA_LASTACCEPTEDVERSION"

    @JvmOverloads
    fun checkAndLaunchEula(activity: Activity, eulaClass: Class<out Activity> = EulaActivity::class.java): Boolean {
        // Null when preferences are unavailable; -1 means no version was ever accepted.
        val lastAcceptedVersion = PreferencesManager.instance?.preferences()?.getInt(PREF_EULA_VERSION, -1)

        EulaActivity.EULA_Resource = eulaPath
        EulaActivity.PREF_EULA_KEY = PREF_EULA_VERSION
        EulaActivity.EULA_VERSION = eulaVersion

        Log.i("EULA", String.format("Current EULA Version: %d. Last Accepted: %d", eulaVersion, lastAcceptedVersion))

        // With version 3 required and 2 stored, the check continues to the decline or launch path.
        if (EulaActivity.accepted || (lastAcceptedVersion != null && lastAcceptedVersion == eulaVersion)) {
            return false
        }
        else {
            if (EulaActivity.EULADeclined) {
                // The EULA was declined, close the app
                Log.i("EULA", "EULA Declined, closing")

                activity.finishAndRemoveTask()
                activity.finishAffinity()
                activity.finish()

                // Both flags are reset so that a later check can launch the EULA again.
                EulaManager.launchedEula = false
                EulaActivity.EULADeclined = false

                return true
            }
            else {
                // The flag prevents starting a second EULA screen while one is already pending.
                if (!EulaManager.launchedEula) {
                    EulaManager.launchedEula = true

                    activity.startActivity(Intent(activity, eulaClass));
                }

                return true
            }
        }
    }
}
