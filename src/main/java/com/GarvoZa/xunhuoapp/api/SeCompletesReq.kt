/*
 * Holds a request with its message content and a session id that defaults to null.
 */
package com.GarvoZa.xunhuoapp.api

data class SeCompletesReq(
    val content: String,
    val sessionId: String? = null,
)
