/*
 * Renders one chat message as a full-width row whose layout depends on the message role and on the
 * model's selection mode. In selection mode a 20dp round checkbox leads the row and toggles this
 * message's id. A user message becomes a gradient bubble that is copied by long press. Any other
 * role becomes a selectable answer card whose actions call the model for speech, resend, selection
 * and satisfaction. Selection flags, selected ids and the playing key are collected from the
 * model, and satisfaction is mirrored in local state so taps show before the stored value changes.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.AssistantAnswerCard
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.UserBubbleGradient

/**
 * onCopied runs only after non-blank text reaches the clipboard, and onImageClick is handed
 * unchanged to both the user bubble and the answer card.
 */
@Composable
internal fun ChatMessageItem(
    message: Message, model: ChatViewModel,
    onCopied: () -> Unit,
    onImageClick: (String) -> Unit
) {
    // Both selection flows are collected here, so a change to the mode or to the selected set
    // recomposes this row.
    val selecting by model.selecting.collectAsState()
    val selectedIds by model.selectedIds.collectAsState()
    // Membership is by id: with selectedIds {a, b} and message id b, the row shows as selected.
    val isSelected = selectedIds.contains(message.id)
    val ctx = LocalContext.current
    // Only the card whose id equals this key gets isPlaying, so one playing key lights one card.
    val playingSourceKey by model.playingSourceKey.collectAsState()
    // 本地维护满意度状态
    var uiSatisfaction by remember(message.id, message.satisfaction) { mutableStateOf(message.satisfaction) }
    // 完整行布局
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 选择模式：左侧固定 20dp CheckBox，右侧 9dp 间距
        if (selecting) {
            // The grey border appears only while unselected; once selected, the check image covers
            // the circle instead.
            Box(
                modifier =
                    Modifier.size(20.dp).clip(CircleShape).background(Color.White)
                        .then(if (!isSelected) Modifier.border(1.dp, Color(0xFFE5E6EB), CircleShape) else Modifier)
                        .clickable { toggleMessageSelect(model, message) },
                contentAlignment = Alignment.Center
            ) {
                if (isSelected) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_checked_small),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            // Only in selection mode does the content shift right, by 20dp plus this 9dp gap.
            Spacer(Modifier.width(9.dp))
        } else {
            // 非选择模式：左侧 0 宽占位
            Spacer(Modifier.width(0.dp))
        }

        // Any role other than USER takes the assistant branch.
        val isUser = message.role == Role.USER
        // This clipboard is used only by the user long-press; onCopy looks the service up again on
        // its own.
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 左侧内容：AI：SelectionContainer；用户：仅长按复制
        if (isUser) {
            // The gesture block is keyed on message.id, so it restarts only when the row shows a
            // different message id.
            Box(
                modifier = Modifier.pointerInput(message.id) {
                    detectTapGestures(onLongPress = { _ ->
                        val text = message.text.trim()
                        if (text.isNotEmpty()) {
                            // Text is trimmed first, so " hi " is copied as "hi", and
                            // whitespace-only text copies nothing and skips onCopied.
                            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
                            onCopied()
                        }
                    }
                )}, contentAlignment = Alignment.TopStart
            ) {
                // The bubble shows the untrimmed text; trimming applies only to the copy.
                UserBubbleGradient(message = message.text, attachments = message.attachments, onImageClick = onImageClick)
            }
        } else {
            // AI：SelectionContainer
            SelectionContainer(modifier = Modifier.weight(1f)) {
                // weight(1f) makes the AI card take the row's remaining width, while the user
                // bubble sizes to its content.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The message id is passed as the source key, and playingSourceKey is compared
                    // with that key for isPlaying.
                    val onTts = { model.ttsPlayStream(ctx, message.text, message.id) }
                    // Follows the same trim rule as the user long-press: blank text neither copies
                    // nor calls onCopied.
                    val onCopy = {
                        val text = message.text.trim()
                        if (text.isNotEmpty()) {
                            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
                            onCopied()
                        }
                    }
                    // Resend is addressed by this assistant message's id, not by its text.
                    val onResend = { model.resendByAssistantMessageId(message.id) }
                    val onSelect = { model.enterSelect(message.id) }
                    // Likes only when the card is not already liked, so repeated taps send nothing
                    // and a like is never undone here. The local state flips before the model
                    // call, so the icon updates at once; it resets only when the message id or
                    // stored satisfaction changes.
                    val onLike = {
                        if (uiSatisfaction != true) {
                            uiSatisfaction = true
                            model.toggleSatisfaction(message.id, true)
                        }
                    }
                    // Same rule as onLike: a dislike is sent only once, and the local state flips
                    // first.
                    val onDislike = {
                        if (uiSatisfaction != false) {
                            uiSatisfaction = false
                            model.toggleSatisfaction(message.id, false)
                        }
                    }

                    // View all does nothing yet.
                    val onNoop = { /* 查看全部：暂无操作 */ }
                    // satisfaction comes from the local uiSatisfaction rather than
                    // message.satisfaction, so a like or dislike shows at once; isLast is passed
                    // as true for every assistant message.
                    AssistantAnswerCard(
                        text = message.text,
                        knowledge = message.knowledge,
                        knowledgeDone = message.knowledgeDone,
                        reasoning = message.reasoning,
                        messageId = message.id,
                        isLast = true,
                        onTTS = onTts,
                        onCopy = onCopy,
                        onResend = onResend,
                        onSelect = onSelect,
                        onLike = onLike,
                        onDislike = onDislike,
                        isPlaying = playingSourceKey == message.id,
                        attachments = message.attachments,
                        onViewAll = onNoop,
                        satisfaction = uiSatisfaction,
                        onAttachmentClick = onImageClick
                    )
                }
            }
        }
    }
}
