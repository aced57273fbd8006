package com.GarvoZa.xunhuoapp.api.chat

/**
 * 文字转语音请求（textToVideo 与 textToVideo_se 共用）
 */
data class TextToVoiceDTO(
    val content: String
)
