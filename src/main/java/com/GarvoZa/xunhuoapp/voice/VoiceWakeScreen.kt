/*
 * Shows the voice wake screen: a full-screen background, a top bar with a back button, an animated
 * image and a bottom "结束对话" button. The end button ignores repeat taps within 2 seconds, sends a
 * SWITCH_TO_WAKE intent to XkVoiceWakeService, then leaves the screen and shows
 * VoiceWakeOverlayState. The back button leaves the screen the same way but sends no intent to the
 * service. drawSoftGlow is a separate DrawScope helper that paints a radial glow circle.
 */
package com.GarvoZa.xunhuoapp.voice

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.utils.popSkipAiTextOrGoHome
import com.GarvoZa.xunhuoapp.utils.webm.GlideWebp

@Composable
fun VoiceWakeScreen(nav: NavController) {
    // Captured here so the click handler below can reach the application context outside
    // composition.
    val ctx = LocalContext.current
    // 时间戳状态，防止重复点击
    val lastClickTime = remember { mutableStateOf(0L) }

    // Children draw in order, so the background Image comes first and sits beneath the content
    // Box.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.bg_ai),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // === 顶部栏 ===
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 12.dp, vertical = 0.dp)
            ) {
                // Clip is applied before clickable, so the touch ripple stays inside the 36dp
                // circle.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable {
                            // 返回时跳过 AI 文本页，否则回首页
                            nav.popSkipAiTextOrGoHome()
                            // Both exit paths call show() after navigating.
                            VoiceWakeOverlayState.show()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "返回",
                        modifier = Modifier.size(18.dp)
                    )
                }
                Text(
                    "数字人",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(color = 0xFF222222),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // === 中部动画 ===
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 200.dp)
                    .background(Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                // Placed 200dp below the top of the screen, not vertically centred.
                GlideWebp(
                    R.drawable.remix_of,
                    modifier = Modifier.size(220.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // === 底部“结束对话”按钮 ===
            val BtnGradient = Brush.horizontalGradient(
                colors = listOf(Color(0xFF3FC5BE), Color(0xFF3FC5BE)) // 纯色
            )

            // The bottom offset is 56 + 31 = 87dp above the navigation bar. A 22dp corner radius
            // on a 44dp-high button gives fully rounded ends, and clipping before clickable keeps
            // the ripple inside that shape.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 56.dp + 31.dp)
                    .width(160.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .clickable {
                        // 2秒防抖
                        val now = android.os.SystemClock.elapsedRealtime()
                        // Example: an accepted tap at 10000ms followed by a tap at 11500 gives a
                        // gap of 1500 < 2000, so it is ignored. A tap at 12100 passes. The first
                        // tap passes once elapsed time since boot exceeds 2 seconds, because the
                        // stored value starts at 0.
                        if (now - lastClickTime.value < 2000) return@clickable // 忽略2秒内的重复点击
                        // Updated only on accepted taps, so ignored taps do not extend the
                        // 2-second window.
                        lastClickTime.value = now

                        // The application context is used so the intent is not tied to the current
                        // activity.
                        val appCtx = ctx.applicationContext
                        val intent = android.content.Intent(appCtx, XkVoiceWakeService::class.java).apply {
                            action = "com.GarvoZa.xunhuoapp.voice.SWITCH_TO_WAKE"
                        }

                        // From Android O, apps may not start background services freely. A service
                        // started with startForegroundService must call startForeground soon
                        // after, while older versions use plain startService.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            androidx.core.content.ContextCompat.startForegroundService(appCtx, intent)
                        } else {
                            appCtx.startService(intent)
                        }

                        // Navigation happens after the service intent is sent, so the service is
                        // signalled even though this screen is being popped.
                        nav.popSkipAiTextOrGoHome()
                        VoiceWakeOverlayState.show()
                    },
                color = Color.Transparent,
                shadowElevation = 0.dp
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(BtnGradient),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "结束对话",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Draws one filled circle with a radial alpha fade. The colour keeps near-full strength for 80% of
 * the radius, then drops quickly to transparent at the edge.
 */
fun DrawScope.drawSoftGlow(
    center: Offset,
    baseColor: Color,
    intensity: Float = 1.2f,
    strength: Float = 0.9f
) {
    val radius = size.minDimension * intensity
    // Example: on a 200×300 canvas with the defaults, radius = 200 × 1.2 = 240. Alpha is 0.9 at
    // the centre, 0.81 at 80% of the radius, 0.36 at 92% and 0 at the rim.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = *arrayOf(
                0.00f to baseColor.copy(alpha = strength),
                0.80f to baseColor.copy(alpha = strength * 0.9f),
                0.92f to baseColor.copy(alpha = strength * 0.4f),
                1.00f to baseColor.copy(alpha = 0f)
            ),
            center = center,
            radius = radius,
            tileMode = TileMode.Clamp
        ),
        center = center,
        radius = radius
    )
}
