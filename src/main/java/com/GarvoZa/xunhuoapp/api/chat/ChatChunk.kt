/*
 * Gson model of one chat message fragment; every field is nullable, so missing JSON keys arrive as
 * null.
 */
package com.GarvoZa.xunhuoapp.api.chat

import com.google.gson.annotations.SerializedName

data class ChatChunk(
    @SerializedName("messageContent") val messageContent: String?,
    @SerializedName("messageType") val messageType: String?,
    @SerializedName("sessionId") val sessionId: String?,
    @SerializedName("id") val id: Long?
)
