/*
 * Holds the state of one streaming assistant reply: knowledge, reasoning and content text with
 * done flags, associates, attachments, stage and loading.
 */
package com.GarvoZa.xunhuoapp.page.chat

/**
 * copy() is shallow, so copies share the same associates and attachments lists.
 */
data class AssistantStreamState(
    var knowledge: String = "",
    var knowledgeDone: Boolean = false,
    var reasoning: String = "",                 // 思考流
    var content: String = "",
    val associates: MutableList<String> = mutableListOf(),  // 联想
    var stage: StreamStage = StreamStage.NONE,           // 当前阶段
    var loading: Boolean = false,
    var autoFoldThinking: Boolean = false,
    var sessionId: String? = null,
    val attachments: MutableList<String> = ArrayList(),
    val satisfaction: Boolean? = null,
    var allId: Long = -1,           //助手气泡id
    var reasoningDone: Boolean = false
)
