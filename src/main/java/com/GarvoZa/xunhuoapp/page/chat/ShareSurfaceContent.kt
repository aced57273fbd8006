/*
 * Draws a white bottom sheet holding three share buttons. Each tap runs its action in a new
 * coroutine on scope, passing the selected messages and the cardRect state that ShareCardItem
 * fills with the card's window bounds. Only the save action also gets showSavedTip.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分享底部大icon横向行（微信好友/保存图片/更多分享）
 */
internal class ShareSurfaceContent(
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val selected: List<Message>,
    private val context: Context,
    private val cardRect: MutableState<Rect?>,
    private val showSavedTip: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the top corners are rounded, so the sheet's bottom edge stays square.
        Surface(
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            color = Color.White,
            shadowElevation = 10.dp
        ) {
            // SpaceBetween inside 60dp side padding pins the first and last icons to the padded
            // edges and centres the middle one.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 60.dp, vertical = 26.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ShareBigIcon(
                    R.drawable.ic_wechat_share_big,
                    "微信好友"
                ) {
                    // Each tap starts a separate coroutine, so repeated taps can run overlapping
                    // actions. The MutableState itself is passed rather than its value, so the
                    // action sees whatever bounds are current when it reads them.
                    scope.launch {
                        shareToWeChat(activity, selected, context, cardRect)
                    }
                }
                ShareBigIcon(
                    R.drawable.ic_save_image_big,
                    "保存图片"
                ) {
                    scope.launch {
                        // This is the only action given showSavedTip.
                        saveImage(activity, selected, context, cardRect, showSavedTip)
                    }
                }
                ShareBigIcon(
                    R.drawable.ic_wechat_share_big_2,
                    "更多分享"
                ) {
                    scope.launch {
                        // This takes the same arguments as the WeChat action but calls shareMore.
                        shareMore(activity, selected, context, cardRect)
                    }
                }
            }
        }
    }
}
