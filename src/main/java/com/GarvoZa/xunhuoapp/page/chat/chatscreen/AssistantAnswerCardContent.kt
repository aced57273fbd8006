/*
 * Lays out one assistant reply card as a vertical stack: the markdown answer body, an optional
 * image grid, an optional disclaimer line, and a bottom row of action icons. It holds no state of
 * its own. Every tap goes back out through the callbacks, and the caller supplies the
 * voice-playing flag and the satisfaction value that choose which icons appear.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.utils.MarkdownText

/**
 * satisfaction has three states: true lights the like icon, false lights dislike, and null leaves
 * both unlit.
 */
@Composable
internal fun AssistantAnswerCardContent(
    text: String,
    attachments: List<String>,
    onMoreImages: () -> Unit,
    onImageClick: (String) -> Unit,
    showFooterHint: Boolean,
    isVoicePlaying: Boolean,
    onVoice: () -> Unit,
    onCopy: () -> Unit,
    onRefresh: () -> Unit,
    onShare: () -> Unit,
    satisfaction: Boolean?,
    onLike: () -> Unit,
    onDislike: () -> Unit
) {
    Column(Modifier.padding(12.dp)) {
        MarkdownText(text, Color(0xFF000401))
        Spacer(Modifier.height(8.dp))
        // The grid and its trailing spacer are only emitted when there is at least one attachment,
        // so an empty list adds no extra gap.
        if (attachments.isNotEmpty()) {
            ImageGrid3x2(attachments, onMoreImages, onImageClick)
            Spacer(Modifier.height(8.dp))
        }
        if (showFooterHint) {
            // The disclaimer reads "content is AI-generated, for reference only".
            Text("内容由AI生成，仅供参考", color = colorRef, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                MicAnimIcon32(isVoicePlaying) { onVoice() }
                OpIcon32(R.drawable.ic_copy, onCopy)
                OpIcon32(R.drawable.ic_refresh, onRefresh)
                OpIcon32(R.drawable.ic_share, onShare)
            }
            // The weighted spacer takes all leftover width, pushing the like/dislike pair to the
            // right edge while the other four icons stay at the start.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OpIcon32(if (satisfaction == true) R.drawable.ic_like_on else R.drawable.ic_like, onLike)
                OpIcon32(if (satisfaction == false) R.drawable.ic_dislike_on else R.drawable.ic_dislike, onDislike)
            }
        }
    }
}
