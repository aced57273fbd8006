/*
 * Models a streamed voice reply as raw chunks, then either a finished file or an error message.
 */
package com.GarvoZa.xunhuoapp.api.chat

import java.io.File

/** 流式语音事件 */
sealed class VoiceStreamEvent {
    /**
     * The generated equals compares this array by reference, not by content.
     */
    data class Chunk(val data: ByteArray) : VoiceStreamEvent()
    data class Done(val file: File) : VoiceStreamEvent()
    data class Error(val msg: String) : VoiceStreamEvent()
}
