package com.GarvoZa.xunhuoapp.page.chat

/**
 * 聊天消息数据类。
 */

/** 单条聊天消息 */
data class Message(
    val id: Long,
    val role: Role,
    val text: String,
    val knowledge: String? = null,
    val knowledgeDone: Boolean = false,
    val reasoning: String? = null,
    val attachments: List<String> = emptyList(),
    val satisfaction: Boolean? = null,              // true=满意, false=不满意
    val allId: Long? = -1L
)
