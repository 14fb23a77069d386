package com.telradex.common.auth

import android.content.Context

import com.google.firebase.auth.FirebaseAuth
import com.telradex.common.ManagerBase

/**
 * Keeps the signed-in user's token in the shared preferences, where ManagerBase reads it for the
 * requests it authorizes.
 */
class ABFirebaseTokenService {
    companion object {
        /**
         * Asks for a fresh token and stores it once it arrives. Does nothing when no one is signed
         * in; a failed request leaves the stored token as it was.
         */
        fun updateToken(context: Context) {
            val user = FirebaseAuth.getInstance().currentUser ?: return
            user.getIdToken(true).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    context.getSharedPreferences(ManagerBase.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(ManagerBase.PREF_AUTH_TOKEN, task.result?.token)
                        .apply()
                }
            }
        }
    }
}
