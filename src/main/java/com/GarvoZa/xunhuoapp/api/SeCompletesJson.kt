/*
 * Holds a parsed stream message whose audio content, message type and session id are all nullable.
 */
package com.GarvoZa.xunhuoapp.api

data class SeCompletesJson(
    val audioContent: String? = null,
    val messageType: String? = null,
    val sessionId: String? = null,
)
