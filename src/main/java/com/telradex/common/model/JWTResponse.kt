/*
 * Callback that receives a token string, which may be null.
 */
package com.telradex.common.model

interface JWTResponse {
    fun onReceive(token: String?)
}
