/*
 * Generic server reply: Gson fills the payload from the "Data" key, and other code can only read
 * the status fields.
 */
package com.telradex.common.model

import com.google.gson.annotations.SerializedName

open class APIResponse<T> {
    @SerializedName("Data") var data: T? = null
    var IsSuccess = false
        private set
    var IsNew = false
        private set
    var Message: String? = null
        private set
    var RequestTime: String? = null
        private set
}
