/*
 * Contract for a hotword wake engine that is set up with a context, hotword list and callback,
 * which then receives wake hits with a score or error codes.
 */
package com.GarvoZa.xunhuoapp.voice

import android.content.Context

/**
 * 唤醒引擎接口。
 */
interface WakeupEngine {
    fun init(context: Context, hotwords: List<String>, cb: Callback)
    fun start()
    fun stop()
    fun release()

    interface Callback {
        fun onWake(hotword: String, score: Float)
        fun onError(code: Int, msg: String)
    }
}
