/*
 * Holds one question-and-answer chat record; every field is nullable, and the image and script
 * fields default to null.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class ChatRecordVO(
    val id: Long?,
    val sessionId: String?,
    val question: String?,
    val answer: String?,
    val thinkContent: String?,
    val chatSatisfaction: Boolean?,
    val createTime: String?,
    val searchResultImgUrl: String? = null,
    val questionImgUrl: String? = null,
    val script: String? = null
)
