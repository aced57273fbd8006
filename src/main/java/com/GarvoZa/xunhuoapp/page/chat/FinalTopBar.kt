/*
 * Draws the chat screen's top bar, whose content switches on the chat view model's selecting flag.
 * In selection mode it shows a cancel control and a centred title. Otherwise it shows a back
 * arrow, the AI avatar, a name and caption on the left, and avatar-switch and history buttons on
 * the right. State is read from two view models as Compose state, so the bar redraws when
 * selection mode or the AI image record changes. Clicks go back through the callbacks, except
 * cancel, which calls exitSelect on the chat view model directly.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.colorSub
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.colorTitle

/**
 * Default for height when the caller passes none; the status bar inset is added on top of it.
 */
private val topBarHeightFallback = 54.dp

@Composable
internal fun FinalTopBar(
    height: Dp = topBarHeightFallback,
    onBackClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onNewChatClick: () -> Unit,
    onAvatarClick: () -> Unit,
    onMoreClick: () -> Unit,
    chatViewModel: ChatViewModel,
    authViewModel: AuthViewModel,
) {
    // collectAsState turns both flows into state read during composition, so a change in either
    // one recomposes this bar.
    val selecting = chatViewModel.selecting.collectAsState()
    val aiImageVoState = authViewModel.aiImageVo.collectAsState()
    val vo = aiImageVoState.value
    // Blank avatar strings become null here, so an empty URL takes the bundled-image branch below
    // instead of a network load.
    val avatar = vo?.avatar?.takeIf { it.isNotBlank() }

    // statusBarsPadding comes before height, so the given height applies below the status bar
    // inset rather than including it; the horizontal padding then insets both side rows.
    Box(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        if (selecting.value) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp)
                    .clickable { chatViewModel.exitSelect() },
                contentAlignment = Alignment.Center
            ) {
                Text("取消", color = colorTitle, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
            }
            Box(modifier = Modifier.align(Alignment.Center), contentAlignment = Alignment.Center) {
                Text("选择对话", color = colorTitle, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        } else {
            Row(modifier = Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(20.dp).clickable { onBackClick() }
                )
                Spacer(modifier = Modifier.width(12.dp))
                if (!avatar.isNullOrBlank()) {
                    // Coil's ImageRequest builder needs a Context, taken here from the hosting
                    // View.
                    val ctx = androidx.compose.ui.platform.LocalView.current.context
                    AsyncImage(
                        model = ImageRequest.Builder(ctx)
                            .data(avatar)
                            .memoryCacheKey(avatar + "_" + vo?.id)
                            .diskCacheKey(avatar + "_" + vo?.id)
                            .build(),
                        contentDescription = "AI头像",
                        modifier = Modifier.size(36.dp).clip(androidx.compose.foundation.shape.CircleShape)
                            .clickable { onAvatarClick() }
                    )
                } else {
                    // Fallback when there is no usable avatar URL; it keeps the same size, circle
                    // clip and click action as the remote image, so the layout does not shift
                    // between the two.
                    Image(
                        painter = painterResource(R.drawable.ic_avatar_ai),
                        contentDescription = "AI头像",
                        modifier = Modifier.size(36.dp).clip(androidx.compose.foundation.shape.CircleShape)
                            .clickable { onAvatarClick() }
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text("星语AI", color = colorTitle, fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
                    Text("内容由AI生成", color = colorSub, fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
            // Right-hand actions. The switch-avatar button reuses onAvatarClick, so it behaves the
            // same as tapping the avatar on the left.
            Row(modifier = Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                // The clickable Box is the same 22dp as the icon, so the tap area is no larger
                // than the icon itself.
                Box(modifier = Modifier.size(22.dp).clickable(onClick = onAvatarClick), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.ic_changeavatar), contentDescription = "切换头像", modifier = Modifier.size(22.dp))
                }
                Spacer(modifier = Modifier.width(14.dp))
                Box(modifier = Modifier.size(22.dp).clickable(onClick = onHistoryClick), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.ic_history), contentDescription = "历史", modifier = Modifier.size(22.dp))
                }
            }
        }
    }
}
