/*
 * Lists the chat results a caller can handle: a flag with an optional script, a chunk of audio
 * bytes, completion with an optional file, or an error message.
 */
package com.GarvoZa.xunhuoapp.api

import java.io.File

sealed class ChatResultEvent {
    data class NormalResult(val flag: Boolean, val script: String?) : ChatResultEvent()
    data class AudioChunk(val data: ByteArray) : ChatResultEvent()
    data class Done(val file: File?) : ChatResultEvent()
    data class Error(val msg: String) : ChatResultEvent()
}
