package com.GarvoZa.xunhuoapp.api.chat

/**
 * 流式事件.
 */
sealed class StreamEvent {
    /** 增量思考内容 */
    data class Reasoning(val delta: String) : StreamEvent()
    /** 增量回复内容 */
    data class Content(val delta: String, val id: Long? = null) : StreamEvent()
    /** 知识库增量 */
    data class Knowledge(val delta: String) : StreamEvent()
    /** 联想问题 */
    data class AssociateQuestion(val text: String) : StreamEvent()
    /** 图片 URL (CSV) */
    data class Images(val urlsCsv: String) : StreamEvent()
    /** 流结束 */
    data object Done : StreamEvent()
    /** 错误 */
    data class Error(val msg: String) : StreamEvent()
}
