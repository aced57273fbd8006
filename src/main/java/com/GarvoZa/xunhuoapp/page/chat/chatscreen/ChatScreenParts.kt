/*
 * Small chat-page building blocks: shared colors, the user's message bubble with image thumbnails,
 * icon buttons, and two dialogs that explain a permission. UserBubbleGradient lays out a
 * ThumbImage for each attachment URL and passes that URL back through onImageClick. OpIcon24 and
 * OpIcon32 both route to the private OpIcon with a fixed size. Neither dialog hides itself: each
 * draws nothing unless visible is true, so the caller owns the flag and must clear it from the
 * confirm and cancel callbacks.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

/** 聊天页公用颜色：标题、副标题、灰底卡片、参考提示、红色标签 */
val colorTitle = Color(0xFF000401)
val colorSub = Color(0xFF7E7E7E)
val grayBox = Color(0xFFF5F7F9)
val colorRef = Color(0xFF7E7E7E)
val TagRed = Color(0xFFF22C2C)

/** 用户气泡：渐变底白字，下面是附带的图片缩略图 */
@Composable
fun UserBubbleGradient(
    message: String,
    attachments: List<String> = emptyList(),
    onImageClick: (String) -> Unit = {}
) {
    // End alignment right-aligns the bubble and the thumbnail row in left-to-right layouts, so
    // they line up with each other even when one is narrower than the other.
    Column(horizontalAlignment = Alignment.End) {
        // A blank or whitespace-only message draws no bubble; with attachments present, only the
        // spacer and the thumbnails appear.
        if (message.isNotBlank()) {
            // widthIn caps the bubble at 280dp but lets short text shrink to fit. clip comes
            // before background, so the gradient takes the rounded corners.
            Text(
                text = message,
                color = Color.White,
                fontSize = 15.sp,
                lineHeight = 21.sp,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.horizontalGradient(listOf(CommonTheme.baseColor, Color(0xFF2E9E98))))
                    .padding(horizontal = 12.dp, vertical = 9.dp)
            )
        }
        if (attachments.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // ThumbImage fills its parent, so each thumbnail needs this fixed 72dp box to get
                // a size.
                attachments.forEach { url -> Box(Modifier.size(72.dp)) { ThumbImage(url) { onImageClick(url) } } }
            }
        }
    }
}

/** 朗读按钮：播放中与未播放用不同颜色的圆点区分 */
@Composable
fun MicAnimIcon32(isPlaying: Boolean, onToggle: () -> Unit) {
    // The 32dp box is both the touch target and the holder of the spoken label; only the 16dp dot
    // inside changes color between playing and stopped.
    Box(
        Modifier
            .size(32.dp)
            .clickable(onClick = onToggle)
            .semantics { contentDescription = if (isPlaying) "停止朗读" else "朗读" },
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.size(16.dp).clip(CircleShape).background(if (isPlaying) CommonTheme.baseColor else Color(0xFF9AA0A6)))
    }
}

/** 24dp 操作图标；无障碍描述取资源名（如 ic_send_arrow_24） */
@Composable
fun OpIcon24(@DrawableRes iconRes: Int, onClick: () -> Unit) = OpIcon(iconRes, 24, onClick)

/** 32dp 操作图标 */
@Composable
fun OpIcon32(@DrawableRes iconRes: Int, onClick: () -> Unit) = OpIcon(iconRes, 32, onClick)

@Composable
private fun OpIcon(@DrawableRes iconRes: Int, sizeDp: Int, onClick: () -> Unit) {
    // The lookup runs on every recomposition of the icon. An id that is not a resource makes
    // getResourceEntryName throw Resources.NotFoundException.
    val name = LocalContext.current.resources.getResourceEntryName(iconRes)
    Image(
        painter = painterResource(iconRes),
        contentDescription = name,
        modifier = Modifier.size(sizeDp.dp).clickable(onClick = onClick)
    )
}

/** 附件栏图标（相机/相册）+ 文字 */
@Composable
fun AttachmentIcon(@DrawableRes resId: Int, label: String, onClick: () -> Unit) {
    // The whole column, icon and caption together, is one click target. The label also serves as
    // the image's accessibility description.
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painter = painterResource(resId), contentDescription = label, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(6.dp))
        Text(label, color = colorSub, fontSize = 12.sp)
    }
}

/** 图片缩略图（圆角裁切，点击回调） */
@Composable
fun ThumbImage(url: String, onClick: () -> Unit) {
    // Coil loads the URL asynchronously through the painter. ContentScale.Crop fills the parent
    // without distortion, and clipping before clickable keeps the press feedback inside the
    // rounded corners.
    Image(
        painter = rememberAsyncImagePainter(url),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
    )
}

/** AI 功能权限说明弹窗 */
@Composable
fun AiPermissionDialog(visible: Boolean, featureName: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Nothing is composed while hidden. The dialog stays on screen until the caller passes visible
    // = false.
    if (!visible) return
    // A back press or a tap outside calls onCancel, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("权限申请") },
        text = { Text("使用「$featureName」需要麦克风权限，用于录制你的语音并转成文字。") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("去授权") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } }
    )
}

/** 相机权限说明弹窗 */
@Composable
fun CameraPermissionDialog(visible: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Same pattern as AiPermissionDialog: when hidden it composes nothing, and a back press or
    // outside tap goes to onDismiss like the cancel button.
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("权限申请") },
        text = { Text("拍照上传图片需要相机权限。") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("去授权") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
