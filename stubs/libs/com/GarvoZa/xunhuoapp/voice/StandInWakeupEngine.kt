/*
 * Stand-in for the wake-word engine (a detector listening on the microphone), which can't be had
 * here: it keeps the hotwords and the callback that XkVoiceWakeService hands it, and hear() plays
 * the microphone's part: a hotword heard while the engine listens wakes it.
 */
package com.GarvoZa.xunhuoapp.voice

import android.content.Context

class StandInWakeupEngine : WakeupEngine {
    private var hotwords = emptyList<String>()
    private var callback: WakeupEngine.Callback? = null
    private var listening = false

    override fun init(context: Context, hotwords: List<String>, cb: WakeupEngine.Callback) {
        this.hotwords = hotwords
        callback = cb
        current = this
    }

    override fun start() { listening = true }

    override fun stop() { listening = false }

    override fun release() {
        stop()
        callback = null
        if (current === this) current = null
    }

    companion object {
        private var current: StandInWakeupEngine? = null

        /** The microphone hears [word]; returns whether it woke a listening engine. */
        fun hear(word: String): Boolean {
            val engine = current?.takeIf { it.listening && word in it.hotwords } ?: return false
            engine.callback?.onWake(word, 1f)
            return true
        }
    }
}
