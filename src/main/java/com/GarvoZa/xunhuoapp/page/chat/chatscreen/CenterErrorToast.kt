/*
 * Shows a fixed balance warning in a white rounded card centred over the full screen. The card
 * fades in when show turns true and fades out when it turns false. While the card is visible, a
 * 1.5-second timer calls onDismiss. The caller owns the flag and must set it to false in that
 * callback, or the card stays on screen.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt

import kotlinx.coroutines.delay

/**
 * 居中错误提示弹窗。
 * 显示后 1.5 秒自动调用 onDismiss 关闭。
 */
@Composable
fun CenterErrorToast(show: Boolean, onDismiss: () -> Unit) {
    // A zIndex of 100 draws the toast above any sibling in the same parent that has a lower
    // zIndex.
    AnimatedVisibility(
        visible = show,
        modifier = Modifier.zIndex(100f),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // 自动消失：1.5 秒后关闭
        LaunchedEffect(show) {
            // The content stays composed during the fade-out, when show is already false. The
            // effect then restarts under the new key, and this check keeps it from calling
            // onDismiss a second time.
            if (show) {
                delay(1500L)
                onDismiss()
            }
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The shadow and the Surface share one shape, so the shadow's outline follows the
            // card's rounded corners.
            val shape = RoundedCornerShape(8.dp)
            Surface(
                modifier = with(ShadowExt) {
                    Modifier.dropShadow(Color(0xFF000000), 0.12f, 6f, 1f, 0f, 3f, shape)
                },
                shape = shape,
                color = Color.White,
                content = {
                    Text(
                        text = "你当前的余额不足",
                        color = TagRed,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    )
                }
            )
        }
    }
}
