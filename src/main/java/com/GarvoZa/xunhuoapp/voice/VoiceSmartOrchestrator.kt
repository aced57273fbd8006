/*
 * Runs one voice-assistant turn at a time. Each turn sends the recognized text to a chat
 * repository and consumes the stream of result events it returns. A normal result goes back as
 * text, while audio chunks are streamed into a TTS player. init must run first to supply the
 * scope, repository and player; otherwise ask just finishes the turn. A new ask or cancelCurrent
 * cancels the previous job, and a per-turn AtomicBoolean lets onFinished run at most once,
 * whichever path ends the turn.
 */
package com.GarvoZa.xunhuoapp.voice

import android.content.Context
import android.util.Log
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.ChatResultEvent
import com.GarvoZa.xunhuoapp.api.SmartChatRepository
import com.GarvoZa.xunhuoapp.page.chat.TtsAudioPlayer
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object VoiceSmartOrchestrator {


    /**
     * Null until init; ask checks it and ends the turn at once when it is missing.
     */
    private var scope: CoroutineScope? = null
    private lateinit var repo: SmartChatRepository
    /**
     * If cancelCurrent runs before init, the uninitialized access throws inside its runCatching
     * and is swallowed there.
     */
    private lateinit var player: TtsAudioPlayer

    private var currentJob: Job? = null
    /**
     * Sent with every request and kept across turns; ensureSession creates it lazily, and
     * clearSession drops it so the next ensureSession makes a new random UUID.
     */
    private var currentSessionId: String? = null

    /* ---------------- 取消 & 生命周期 ---------------- */

    fun cancelCurrent(reason: String = "cancelCurrent") {
        // The turn's coroutine rethrows CancellationException from its runCatching, so a cancelled
        // turn shows no error and does not call onFinished through its own failure path.
        currentJob?.cancel(CancellationException(reason))
        currentJob = null
        runCatching { player.stop() }
        // 取消时也把结果类型重置
        resetLastResultKind()
    }

    /** 返回当前会话 ID（可能为空） */
    fun currentSessionIdOrNull(): String? = currentSessionId

    /** 确保有 sessionId */
    fun ensureSession() {
        if (currentSessionId == null) {
            currentSessionId = UUID.randomUUID().toString()
        }
        Log.i("SmartOrch", "ensureSession -> $currentSessionId")
    }

    /** 清除会话 */
    fun clearSession() {
        Log.i("SmartOrch", "clearSession (was $currentSessionId)")
        currentSessionId = null
    }

    /* 后端返回结果的两类结果 */
    enum class ResultKind { NONE, NORMAL_JSON, STREAM_AUDIO }

    /* 当前这一轮的结果类型 */
    @Volatile var lastResultKind: ResultKind = ResultKind.NONE
        /**
         * Volatile because the IO coroutine writes it while other threads may read it.
         */
        private set

    /** 清理结果类型 */
    fun resetLastResultKind() { lastResultKind = ResultKind.NONE }

    /* ----------- 防重复 finish ----------- */
    private inline fun finishOnce(ab: AtomicBoolean, block: () -> Unit) {
        // compareAndSet flips false to true only once. A later caller sees true and skips the
        // block, for example a player completion arriving after Error has already finished the
        // turn.
        if (ab.compareAndSet(false, true)) block()
    }

    /* ---------------- 对外入口 ---------------- */

    fun ask(
        context: Context,
        text: String,                      // 语音识别结果（兜底来源标记）
        sourceKey: Any? = null,            // 播放来源标记（优先用）
        isStillActive: () -> Boolean = { true },  // 会话是否仍有效
        onText: (json: String) -> Unit = {},      // NORMAL 结果文本回调
        onFinished: () -> Unit = {}               // 一轮结束回调
    ) {
        val currentScope = scope
        if (currentScope == null) {
            Log.e("SmartOrch", "scope is null, did you forget to init()? finishing turn directly.")
            // The caller still gets its end-of-turn callback, so it is not left waiting.
            onFinished()
            return
        }

        // 取消上一轮可能存在的任务
        currentJob?.cancel(CancellationException("new ask started"))

        // The flags below belong to this turn only and are touched both on IO and, inside
        // ensurePlaylistStarted, on Main.
        currentJob = currentScope.launch(Dispatchers.IO) {
            var playlistStarted = false
            var playbackBroken = false
            val finishedOnce = AtomicBoolean(false)

            // 稍后在收到第一段音频时再切主线程启动播放
            suspend fun ensurePlaylistStarted() {
                // Cheap check before switching threads; the same condition is checked again on
                // Main before starting.
                if (playlistStarted || playbackBroken) return
                runCatching {
                    withContext(Dispatchers.Main.immediate) {           // ✅ 立即在主线程执行
                        if (!playlistStarted && !playbackBroken) {
                            // Example: with sourceKey null and text "hello", the key is
                            // "asr-hello".
                            val stableKey = sourceKey ?: "asr-${text}"
                            // The player calls this completion lambda when the playlist ends,
                            // which is the normal finish for an audio turn.
                            player.startPlaylist(context, stableKey) { finishOnce(finishedOnce, onFinished) }
                            playlistStarted = true
                        }
                    }
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    // Once broken, later chunks are dropped and Done skips endPlaylist.
                    playbackBroken = true
                    Log.e("SmartOrch", "startPlaylist failed: ${e.message}", e)
                    finishOnce(finishedOnce, onFinished)
                }
            }

            runCatching {
                // 用 completesVideoScheduling 返回的 Flow，用 collect 订阅
                repo.completesVideoScheduling(text, currentSessionId).collect { ev ->
                    // 每次收到事件都检查会话是否仍有效
                    if (!isStillActive()) {
                        // This exception is caught by the runCatching below and rethrown there,
                        // so the turn ends without an error message or finish callback.
                        throw CancellationException("session not active, cancel collect")
                    }

                    when (ev) {
                        is ChatResultEvent.NormalResult -> {
                            lastResultKind = ResultKind.NORMAL_JSON
                            Log.i("SmartOrch", "NORMAL result -> flag=${ev.flag}, script=${ev.script ?: ""}")
                            onText("NORMAL result -> flag=${ev.flag}, script=${ev.script ?: ""}")
                            ev.script?.let { s -> (if (s.startsWith("xk://")) s else null)?.let { d -> VoiceWakeUiBus.emit(VoiceWakeUiBus.UiEvent.NavigateDeeplinkAndShowBubble(d)) } }
                        }

                        is ChatResultEvent.AudioChunk -> {
                            // Set before the broken check, so the kind reflects the server reply
                            // even when playback has failed.
                            lastResultKind = ResultKind.STREAM_AUDIO   // ✅ 标记“音频模式”
                            if (playbackBroken) { Log.w("SmartOrch", "playbackBroken=true, skip audio chunk"); return@collect }
                            ensurePlaylistStarted()
                            // ensurePlaylistStarted may have failed and set playbackBroken; in
                            // that case the chunk is dropped.
                            if (!playlistStarted || playbackBroken) {
                                Log.w("SmartOrch", "playlist not started or broken, skip chunk size=${ev.data.size}")
                                return@collect
                            }
                            Log.d("SmartOrch", "enqueue audio segment size=${ev.data.size}")
                            runCatching { player.enqueueSegment(ev.data, "audio/mpeg") }
                                .onFailure { e ->
                                    playbackBroken = true
                                    Log.e("SmartOrch", "enqueueSegment failed: ${e.message}", e)
                                    finishOnce(finishedOnce, onFinished)
                                }
                        }
                        is ChatResultEvent.Done -> {
                            // endPlaylist signals that no more segments will come. For audio
                            // turns, onFinished then arrives from the player's callback registered
                            // in startPlaylist, not from here.
                            if (playlistStarted && !playbackBroken) {
                                Log.d("SmartOrch2", "playlist: 已有音频播放任务，等待 ExoPlayer 播放结束触发 onStopped")
                                player.endPlaylist()
                            } else {
                                Log.d("SmartOrch3", "没有起播放器或播放已损坏（可能仅普通 JSON），直接结束一轮")
                                // Turns that produced only JSON, or whose playback broke, end
                                // here.
                                finishOnce(finishedOnce, onFinished)
                            }
                        }
                        is ChatResultEvent.Error -> {
                            Log.e("SmartOrch4", ev.msg)
                            VoiceWakeUiBus.emit(VoiceWakeUiBus.UiEvent.ShowNetworkError("联网出错啦，请检查网络后重试"))
                            finishOnce(finishedOnce, onFinished)
                        }
                    }
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Log.e("SmartOrch5", "ask/play failed: ${e.message}", e)
                VoiceWakeUiBus.emit(VoiceWakeUiBus.UiEvent.ShowNetworkError("联网出错啦，请检查网络后重试"))
                finishOnce(finishedOnce, onFinished)
            }
        }
    }
    /* ---------------- 初始化 ---------------- */
    fun init(baseUrl: String, externalScope: CoroutineScope, playerInstance: TtsAudioPlayer) {
        // Turns are launched in this external scope, so cancelling it also ends any running turn.
        scope = externalScope
        // token 以 provider 形式传入，每次取最新值
        repo  = SmartChatRepository(baseUrl, { AuthTokenProvider.accessToken })
        player = playerInstance
    }
}
