/*
 * Callback that is told whether a profile was deleted.
 */
package com.telradex.common.model

interface ProfileDeletedResponse {
    fun onReceive(isDeleted: Boolean)
}
