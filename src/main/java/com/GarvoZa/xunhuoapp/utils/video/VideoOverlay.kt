/*
 * One global holder drives the video overlay. show and hide write url, and VideoOverlayHost reads
 * it as Compose state, so it recomposes to open or drop the player.
 */
package com.GarvoZa.xunhuoapp.utils.video

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.GarvoZa.xunhuoapp.utils.VideoPlayerOverlay

/** 全屏视频浮层的开关：show(url) 打开，hide() 关闭 */
object VideoOverlayController {
    var url by mutableStateOf<String?>(null)
        private set

    fun show(url: String) { this.url = url }

    fun hide() { url = null }
}

/** 放在页面最上层：有待播放的 url 时显示全屏播放器 */
@Composable
fun VideoOverlayHost() {
    VideoOverlayController.url?.let { VideoPlayerOverlay(url = it) }
}
