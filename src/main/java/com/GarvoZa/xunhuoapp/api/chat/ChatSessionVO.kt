/*
 * Holds one chat session's content, title, two creation-time strings and session id, all nullable.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class ChatSessionVO(
    val content: String?,
    val title: String?,
    val createTime: String?,
    val createTimeStr: String?,
    val sessionId: String?
)
