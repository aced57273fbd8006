/*
 * Plays avatar preview audio through one MediaPlayer held in Compose state, alongside a playing
 * flag and the URL that player was built for. A tap on the loaded URL pauses or resumes it. Any
 * other URL tears the old player down through ChangeAvatarAudioDisposable and prepares a new one
 * asynchronously. A weak set records players whose preparation has not finished, so taps during
 * that window are ignored.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.media.MediaPlayer
import java.util.Collections
import java.util.WeakHashMap

import androidx.compose.runtime.MutableState

/**
 * With weak keys, a player that is reset before it is prepared can still be collected, even though
 * nothing removes it from this set.
 */
private val preparingPlayers: MutableSet<MediaPlayer> = Collections.newSetFromMap(WeakHashMap<MediaPlayer, Boolean>())

/**
 * Passes everything to toggleAudioPlaybackForUrl unchanged; playback state lives in the three
 * holders passed in, apart from which players are still preparing.
 */
fun changeAvatarAudioToggle(
    context: android.content.Context,
    currentPlayingUrl: MutableState<String?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    isAudioPlaying: MutableState<Boolean>,
    audioUrl: String
) {
    toggleAudioPlaybackForUrl(
        context = context,
        currentPlayingUrl = currentPlayingUrl,
        mediaPlayer = mediaPlayer,
        isAudioPlaying = isAudioPlaying,
        audioUrl = audioUrl
    )
}

/**
 * 试听播放/暂停：同一 URL 再点一次在暂停与继续之间切换；换了 URL 先释放旧播放器再播新的。
 * 播完或出错时释放播放器并清空三个状态。
 */
fun toggleAudioPlaybackForUrl(
    context: android.content.Context,
    currentPlayingUrl: MutableState<String?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    isAudioPlaying: MutableState<Boolean>,
    audioUrl: String
) {
    val current = mediaPlayer.value
    if (current != null && currentPlayingUrl.value == audioUrl) {
        // Starting or pausing before onPrepared fires is invalid for MediaPlayer, so these taps
        // are dropped.
        if (current in preparingPlayers) return
        if (current.isPlaying) current.pause() else current.start()
        isAudioPlaying.value = current.isPlaying
        return
    }
    val reset = { ChangeAvatarAudioDisposable(mediaPlayer, isAudioPlaying, currentPlayingUrl).dispose() }
    reset()
    // An empty URL only stops playback, because no new player is created after the reset.
    if (audioUrl.isEmpty()) return
    val player = MediaPlayer()
    mediaPlayer.value = player
    preparingPlayers.add(player)
    currentPlayingUrl.value = audioUrl
    player.setOnCompletionListener { reset() }
    player.setOnErrorListener { _, _, _ -> reset(); true }
    player.setOnPreparedListener { preparingPlayers.remove(it); it.start(); isAudioPlaying.value = true }
    runCatching { player.setDataSource(context, android.net.Uri.parse(audioUrl)); player.prepareAsync() }
        .onFailure { reset() }
}
