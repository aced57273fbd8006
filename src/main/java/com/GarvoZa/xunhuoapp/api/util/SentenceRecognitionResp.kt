/*
 * Models a sentence recognition reply whose nullable text, duration and request ID sit inside a
 * nested Response.
 */
package com.GarvoZa.xunhuoapp.api.util

data class SentenceRecognitionResp(
    val Response: RespInner
) {
    data class RespInner(
        val Result: String?,          // 识别结果文本
        val AudioDuration: Int?,      // 音频时长
        val RequestId: String?        // 请求 ID（唯一）
    )
}
