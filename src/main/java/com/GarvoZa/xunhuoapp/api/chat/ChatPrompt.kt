/*
 * Holds the session id and text for one message, plus an optional fileUrl.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class ChatPrompt(
    val sessionId: String,
    val content: String,
    val fileUrl: String = ""
)
