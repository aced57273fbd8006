package com.GarvoZa.xunhuoapp.page.chat.chatscreen

/**
 * 媒体网格预览项。
 *
 * isVideo 标记该项是否为视频。
 */
internal data class GridMediaItem(val url: String, val isVideo: Boolean)
