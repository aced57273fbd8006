/*
 * Draws a white panel with a centered heading above one row of three tappable share options, each
 * an icon over a label. The caller supplies one callback per option, and ShareQuickBar hands each
 * to ShareIconWithText, which runs it when that option is tapped. Nothing here keeps state.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R

@Composable
fun ShareQuickBar(
    onCopyLink: () -> Unit,
    onShareWeChat: () -> Unit,
    onShareLong: () -> Unit,
) {
    // Only the top corners are rounded, and the 8.dp shadow sets the panel apart from the content
    // behind it.
    Surface(
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "分享到",
                    color = Color(0xFF000401),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp
                )
            }

            // SpaceBetween with the 60.dp side insets puts the first and last options against
            // those insets and the middle one halfway between them; the 26.dp bottom padding is
            // the only space below the options.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 60.dp, top = 0.dp, end = 60.dp, bottom = 26.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The call order here sets the left-to-right order on screen, and each callback is
                // passed through unchanged.
                ShareIconWithText(R.drawable.ic_share_link, "复制链接", onCopyLink)
                ShareIconWithText(R.drawable.ic_wechat_share_big, "微信好友", onShareWeChat)
                ShareIconWithText(R.drawable.ic_save_image_big, "分享长图", onShareLong)
            }
        }
    }
}

/**
 * icon must be a drawable resource ID, because painterResource loads it directly.
 */
@Composable
private fun ShareIconWithText(
    icon: Int,
    text: String,
    onClick: () -> Unit,
) {
    // Putting clickable on the Column makes the icon, the spacer and the label one tap target.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the icon as decorative, so the label carries its
        // meaning.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(46.dp)
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = text,
            color = Color(0xFF000401),
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
}
