/*
 * Plays text-to-speech audio while its bytes are still arriving, by writing each received chunk
 * into a StreamingAudioFeed that an ExoPlayer reads as a progressive media source. play and
 * playFromChunks each build one feed and create and prepare the player on the main thread through
 * postMain. Each also starts a first-byte timeout job and an IO job that writes chunks into the
 * feed and then finishes it. startPlaylist, enqueueSegment and endPlaylist instead keep one player
 * and append each segment as its own feed-backed source. All paths share the player, feed, job,
 * timeoutJob and playingSourceKey fields and end through internalStop.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.GarvoZa.xunhuoapp.api.chat.TextToVoiceStreamRepository
import com.GarvoZa.xunhuoapp.api.chat.VoiceStreamEvent
import com.GarvoZa.xunhuoapp.utils.StreamingAudioFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds a single player slot, so starting any of the three playback modes tears down whatever was
 * playing before, without firing that playback's callback.
 */
class TtsAudioPlayer(
    private val repo: TextToVoiceStreamRepository,
    private val scope: CoroutineScope
) {
    private val TAG = "TTS"
    private var onStoppedCb: (() -> Unit)? = null
    /**
     * Guards notifyStoppedOnce. Every start method resets it to false, so the next stop can fire
     * the newly supplied callback.
     */
    private var notified = false
    /**
     * Cancelled when the first chunk arrives or by internalStop. If its delay runs out first, it
     * puts the feed into the error state.
     */
    private var timeoutJob: Job? = null

    private suspend fun onMain(block: () -> Unit) {
        withContext(Dispatchers.Main.immediate) {
            block()
        }
    }

    /**
     * With Main.immediate, a call made on the main thread runs the block in place before
     * returning. A call from another thread queues it, so fields set inside the block may still be
     * unset when the caller continues.
     */
    private fun postMain(block: () -> Unit) {
        scope.launch(Dispatchers.Main.immediate) { block() }
    }

    /**
     * Clears the callback after invoking it and swallows anything it throws. A second stop before
     * the next start therefore does nothing.
     */
    private fun notifyStoppedOnce() {
        if (notified) return
        notified = true
        runCatching { onStoppedCb?.invoke() }
        onStoppedCb = null
    }

    private var player: ExoPlayer? = null
    private var job: Job? = null
    private var feed: StreamingAudioFeed? = null
    // Set by endPlaylist(): no more segments come, so the playlist's end is the real end.
    private var playlistInputDone = false

    /**
     * Cleared only inside the block that internalStop posts to the main thread, so from another
     * thread it can briefly still show the old key.
     */
    var playingSourceKey: Any? = null
        private set

    fun play(
        context: Context,
        text: String,
        sourceKey: Any? = null,
        onStopped: (() -> Unit)? = null,
        forceMime: String = "audio/mpeg",
        pipeBufferSize: Int = 512 * 1024,
        firstByteTimeoutMs: Long = 180_000L // 首字节等待上限
    ) {
        // Blank text returns before the callback or the current playback is touched.
        if (text.isBlank()) return

        // 记录回调（内部统一触发一次）
        onStoppedCb = onStopped
        // The callback is replaced before the same-key check. A repeated call with the playing key
        // therefore stops playback and fires the callback passed in this call, and the earlier
        // callback is never invoked.
        notified = false

        // 同 key 再次触发 = 停止
        if (playingSourceKey != null && playingSourceKey == sourceKey) {
            // A second call with the key that is already playing acts as a toggle: it stops
            // playback and notifies.
            stop()
            return
        }
        // 清理旧任务（不触发回调）
        internalStop(notify = false)
        playingSourceKey = sourceKey

        // The pipe buffer holds pipeBufferSize bytes, 512 * 1024 = 524288 by default.
        val f = StreamingAudioFeed(pipeBufferSize)
        val dsFactory = f.asDataSourceFactory()
        val extractors = DefaultExtractorsFactory()

        // 强制 MIME
        val item = MediaItem.Builder()
            .setUri("pipe://tts")
            .apply { setMimeType(forceMime) }
            .build()
        // The pipe URI only labels the item; the bytes come from the feed's data source factory,
        // and the forced MIME type tells the extractor what to expect.
        val mediaSource = ProgressiveMediaSource.Factory(dsFactory, extractors).createMediaSource(item)

        // ===== 主线程：创建 Player 并 prepare =====
        postMain {
            // The player is built and prepared inside postMain, and player and feed are assigned
            // only once this block runs.
            val exo = ExoPlayer.Builder(context).build().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    true
                )
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // STATE_ENDED is reached after the feed is finished and everything written
                        // has played. Stopping then releases the player and fires onStopped.
                        if (state == Player.STATE_ENDED) stop()
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "Player error: ${error.message}", error)
                        stop()
                    }
                })
                setMediaSource(mediaSource)
                prepare()
                playWhenReady = true
            }
            player = exo
            feed = f
        }

        // ===== 首字节超时保护 =====
        timeoutJob = scope.launch(Dispatchers.IO) {
            delay(firstByteTimeoutMs)
            Log.w(TAG, "First audio byte timeout after ${firstByteTimeoutMs}ms")
            runCatching { f.error() }
        }

        // ===== 后台采集+写入 =====
        job = scope.launch(Dispatchers.IO) {
            var firstByteReceived = false
            try {
                // Done finishes the feed and Error fails it. Any exception from a write is
                // swallowed, so collection continues after a failed write.
                repo.streamTextToVoice(text).collect { event ->
                    when (event) {
                        is VoiceStreamEvent.Chunk -> {
                            if (!firstByteReceived) {
                                firstByteReceived = true
                                // 一旦有数据，取消超时
                                timeoutJob?.cancel()
                            }
                            runCatching { f.write(event.data) }
                        }
                        is VoiceStreamEvent.Done -> runCatching { f.finish() }
                        is VoiceStreamEvent.Error -> {
                            Log.e(TAG, "Stream error: ${event.msg}")
                            runCatching { f.error() }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable also catches the cancellation that internalStop causes by
                // cancelling the job, so a stop also errors this feed.
                Log.e(TAG, "collect failed", e)
                runCatching { f.error() }
            } finally {
                // Runs on every exit, including after Done or an error, so finish may be called
                // again. Any exception it throws is swallowed.
                runCatching { f.finish() }
            }
        }
    }

    /**
     * chunkSource receives a write function and calls it once per chunk. When chunkSource returns
     * normally the input is complete, and the feed is finished; if it throws, the feed is errored
     * first.
     */
    fun playFromChunks(
        context: Context,
        sourceKey: Any? = null,
        forceMime: String = "audio/mpeg",
        pipeBufferSize: Int = 512 * 1024,
        firstByteTimeoutMs: Long = 180_000L,
        onStopped: (() -> Unit)? = null,
        chunkSource: suspend (suspend (ByteArray) -> Unit) -> Unit
    ) {
        // 记录回调（内部统一只触发一次）
        this.onStoppedCb = onStopped
        this.notified = false

        // 同 key 再次触发 = 停止
        if (playingSourceKey != null && playingSourceKey == sourceKey) {
            Log.e(TAG, "key不对触发退出")
            stop()
            return
        }
        // 清理旧任务（不触发回调）
        internalStop(notify = false)
        playingSourceKey = sourceKey

        val f = StreamingAudioFeed(pipeBufferSize)
        val dsFactory = f.asDataSourceFactory()
        val extractors = DefaultExtractorsFactory()

        // 强制 MIME
        val item = MediaItem.Builder()
            .setUri("pipe://tts")
            .setMimeType(forceMime)
            .build()
        val mediaSource = ProgressiveMediaSource.Factory(dsFactory, extractors).createMediaSource(item)

        // 主线程创建并 prepare Player
        postMain {
            val exo = ExoPlayer.Builder(context).build().apply {
                setAudioAttributes(
                    androidx.media3.common.AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    true
                )
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        Log.d(TAG, "state=$state")
                        if (state == Player.STATE_ENDED) stop()
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "Player error: ${error.message}", error)
                        stop()
                    }
                })
                setMediaSource(mediaSource)
                prepare()
                playWhenReady = true
            }
            player = exo
            feed = f
        }

        // 首字节超时保护
        timeoutJob = scope.launch(Dispatchers.IO) {
            delay(firstByteTimeoutMs)
            runCatching { f.error() } // 如果还没首字节，快速失败
        }

        // 后台收集并写入
        job = scope.launch(Dispatchers.IO) {
            var firstByteReceived = false
            try {
                chunkSource { bytes ->
                    if (!firstByteReceived) {
                        firstByteReceived = true
                        // Only the first chunk cancels the timeout; later chunks go straight to
                        // the feed.
                        timeoutJob?.cancel() // 首字节到，取消超时
                    }
                    runCatching {
                        Log.d(TAG, "playFromChunks: 收到 chunk size=${bytes.size}")
                        f.write(bytes)
                    }
                }
            } catch (_: Throwable) {
                // 上游抛错 -> give up
                runCatching { f.error() }
            } finally {
                runCatching {
                    Log.e(TAG, "触发了结束" )
                    f.finish() }
            }
        }
    }

    fun stop() {
        // 对外停止：内部统一触发 onStoppedCb 一次
        internalStop(notify = true)
    }

    /**
     * Cancels the background jobs and errors the feed synchronously, which cuts off the player's
     * input. Releasing the player, clearing the key and notifying happen later on the main thread.
     */
    private fun internalStop(notify: Boolean) {
        Log.i("", "调用的删掉")
        runCatching { job?.cancel() }; job = null
        runCatching { timeoutJob?.cancel() }; timeoutJob = null
        // feed is assigned in the posted block of play or playFromChunks, so it is still null if
        // that block has not yet run.
        runCatching { feed?.error() }; feed = null // 断源

        postMain {
            player?.run {
                // Each call is wrapped separately so that a failing stop() still lets release()
                // run.
                runCatching { stop() }
                runCatching { release() }
            }
            player = null
            playingSourceKey = null
            if (notify) notifyStoppedOnce()
        }
    }

    /**
     * Both are posted to the main thread and do nothing when no player exists.
     */
    fun pause() = postMain { player?.playWhenReady = false }
    fun resume() = postMain { player?.playWhenReady = true }


    /**
     * Unlike play, this builds the player on the calling thread and assigns it at once. The player
     * gets no media until the first enqueueSegment call, and audio focus is handled by the player.
     */
    fun startPlaylist(
        context: Context,
        sourceKey: Any? = null,
        onStopped: (() -> Unit)? = null
    ) {
        onStoppedCb = onStopped
        notified = false

        if (playingSourceKey != null && playingSourceKey == sourceKey) {
            stop()   // 同 key 再触发 = 停止
            return
        }
        internalStop(notify = false)
        playingSourceKey = sourceKey
        // Cleared so that running out of queued segments does not stop the new playlist.
        playlistInputDone = false

        val exo = ExoPlayer.Builder(context).build()

        exo.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true                // handleAudioFocus
        )

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                Log.d(TAG, "playlist state=$state")
                // Running out of queued segments keeps the player (enqueueSegment resumes it); only
                // after endPlaylist() does the end stop the player and fire onStopped.
                if (state == Player.STATE_ENDED && playlistInputDone) stop()
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Playlist player error: ${error.message}", error)
                stop()
            }
        })

        player = exo
    }

    /**
     * Each segment gets its own feed, and System.nanoTime() gives each segment its own URI.
     * startPlaylist must have been called first.
     */
    fun enqueueSegment(
        bytes: ByteArray,
        forceMime: String = "audio/mpeg",
        pipeBufferSize: Int = 256 * 1024
    ) {
        val p = player ?: run {
            Log.w(TAG, "enqueueSegment: player is null, did you call startPlaylist() first?")
            return
        }

        val f = StreamingAudioFeed(pipeBufferSize)
        val dsFactory = f.asDataSourceFactory()
        val extractors = DefaultExtractorsFactory()

        val item = MediaItem.Builder()
            .setUri("pipe://tts-seg-" + System.nanoTime())
            .setMimeType(forceMime)
            .build()

        val src = ProgressiveMediaSource.Factory(dsFactory, extractors)
            .createMediaSource(item)

        // 后台把 bytes 写入该分片的 pipe
        scope.launch(Dispatchers.IO) {
            runCatching { f.write(bytes) }
            runCatching { f.finish() }
        }

        postMain {
            // The first segment sets the source, prepares the player and starts playback. Later
            // segments are appended to the player's list.
            if (p.mediaItemCount == 0) {
                p.setMediaSource(src)
                p.prepare()
                p.playWhenReady = true
            } else {
                // 追加到播放列表
                p.addMediaSource(src)
                // If the player already reached the end of its list, it seeks to the new item to
                // resume. Example: three items have played and the state is ENDED; adding a fourth
                // makes the count 4, so playback seeks to index 3 at position 0.
                if (p.playbackState == Player.STATE_ENDED) p.seekTo(p.mediaItemCount - 1, 0L)
            }
        }
    }

    /** No more segments will be enqueued: stops (firing onStopped) once the queue has played out. */
    fun endPlaylist() = postMain {
        playlistInputDone = true
        val p = player
        // With nothing queued, or when playback has already ended, it stops now. Otherwise the
        // listener stops at the next STATE_ENDED because playlistInputDone is now true.
        if (p == null || p.mediaItemCount == 0 || p.playbackState == Player.STATE_ENDED) stop()
    }


}
