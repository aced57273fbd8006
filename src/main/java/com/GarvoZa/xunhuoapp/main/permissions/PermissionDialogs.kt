/*
 * Permission explanation dialogs: one private layout and two public wrappers that fill in the
 * Chinese title, text and button labels for location and for notifications. The caller owns the
 * visibility flag and clears it in its own callbacks. The dialog never hides itself.
 */
package com.GarvoZa.xunhuoapp.main.permissions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** 权限说明弹窗：标题、说明、拒绝 / 同意两个按钮；visible 为 false 时不显示。 */
@Composable
private fun PermissionDialog(visible: Boolean, title: String, text: String, confirm: String, onConfirm: () -> Unit, cancel: String, onCancel: () -> Unit) {
    // Returning before `Dialog` removes it from composition, which is how the dialog closes when
    // the caller clears `visible`.
    if (!visible) return
    // A back press or an outside tap calls `onCancel`, the same callback as the cancel button, so
    // a dismissal counts as a refusal.
    Dialog(onDismissRequest = onCancel) {
        Column(
            Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Color(0xFF141E33), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(text, Modifier.padding(vertical = 14.dp), color = Color(0xFF84899F), fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cancel sits on the left and confirm on the right. The grey fill is a gradient
                // between two identical colours, so both buttons go through the same Brush
                // parameter.
                SolidButton(cancel, 110.dp, 40.dp, 20.dp, Brush.linearGradient(listOf(Color(0xFFF3F5F7), Color(0xFFF3F5F7))), Color(0xFF323232), 15, 20, onCancel)
                SolidButton(confirm, 110.dp, 40.dp, 20.dp, Brush.linearGradient(listOf(Color(0xFF56D5D5), Color(0xFF23B6B0))), Color.White, 15, 20, onConfirm)
            }
        }
    }
}

/**
 * The confirm button's callback is named for opening settings; what it actually does is up to the
 * caller.
 */
@Composable
fun LocationPermissionDialog(visible: Boolean, onGotoSettings: () -> Unit, onCancel: () -> Unit) =
    PermissionDialog(visible, "开启定位", "用于定位所在城市、推荐附近的货源", "去开启", onGotoSettings, "暂不", onCancel)

/**
 * Allow maps to confirm and reject to cancel, so a dismissal also calls `onReject`.
 */
@Composable
fun NotificationPermissionDialog(visible: Boolean, onAllow: () -> Unit, onReject: () -> Unit) =
    PermissionDialog(visible, "开启通知", "及时收到新货源与消息提醒", "允许", onAllow, "拒绝", onReject)
