/*
 * Renders a chat input bar that swaps between a growing text field and a voice recording area,
 * with a row of action icons overlaid at the bottom-right. The class takes its state holders and
 * callbacks at construction, and `invoke` reads them on each composition, so changes to
 * `inputMode`, `text`, `voiceState` or `showAttachment` drive what is shown. Sending trims the
 * text and passes it either to `ChatViewModel.send` with attachment URLs or to the caller's
 * `onSend`. It then clears the text, the attachments and the attachment flag, and finally drops
 * focus and hides the keyboard.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.page.chat.chatscreen.OpIcon24
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import com.GarvoZa.xunhuoapp.utils.AttachmentController

/**
 * `isStreaming` and the callbacks are plain values, not `State`, so the bar reflects them only as
 * they were when this instance was built; a new instance is needed to change them.
 */
internal class BottomInputBarLambda(
    private val inputMode: androidx.compose.runtime.State<InputMode>,
    private val text: MutableState<String>,
    private val vm: ChatViewModel,
    private val voiceState: androidx.compose.runtime.State<VoiceState>,
    private val isStreaming: Boolean,
    private val onStopStream: () -> Unit,
    private val attach: AttachmentController,
    private val onSend: (String) -> Unit,
    private val focusMgr: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val showAttachment: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A `Box` stacks its children, which lets the icon row below draw on top of the right edge
        // of the input area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
              .wrapContentHeight()
            .padding(horizontal = 0.dp, vertical = 0.dp)
        ) {
            if (inputMode.value == InputMode.TEXT) {
                // This is remembered only inside the text branch, so switching to voice mode
                // discards it and the scroll position starts fresh on return.
                val scroll = androidx.compose.foundation.rememberScrollState()
                // `heightIn` from 48 to 180 dp together with `verticalScroll` lets the field grow
                // line by line until it reaches 180 dp, after which the content scrolls.
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .heightIn(min = 48.dp, max = 180.dp)
                        .verticalScroll(scroll)
                        // 输入框右侧留出按钮区的空间，避免遮挡
                        .padding(start = 12.dp, top = 13.dp, end = 64.dp, bottom = 13.dp)
                        .align(Alignment.CenterStart),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = Color(4278191105L),
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
                )
                // The placeholder overlays the field only while the text is empty, and its 12 dp
                // start padding matches the field's start padding so both line up.
                if (text.value.isEmpty() == true) {
                    Text(
                        text = "请输入…",
                        color = Color(0xFFB8B8B8),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(start = 12.dp)
                    )
                }
            } else {
                // The voice area has a fixed 48 dp height, the same as the text field's minimum,
                // so switching modes does not change the bar's base height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .align(Alignment.CenterStart),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VoiceRecordArea(vm, voiceState.value)
                }
            }

            // While recording, the whole row is hidden, including the mode toggle, so the mode
            // cannot be switched from this bar mid-recording.
            if (voiceState.value !is VoiceState.Recording) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val leftIcon =
                        if (inputMode.value == InputMode.TEXT) com.GarvoZa.xunhuoapp.R.drawable.ic_input_action1 else com.GarvoZa.xunhuoapp.R.drawable.ic_input_action3
                    // In voice mode the toggle is always shown; in text mode it appears only for
                    // empty text, so typing "hi" hides it and leaves room for the send arrow.
                    if (inputMode.value != InputMode.TEXT || text.value.isEmpty()) {
                        OpIcon24(iconRes = leftIcon, onClick = vm::toggleInputMode)
                    }
                    // Stop takes priority: while streaming, neither send nor plus is offered.
                    if (isStreaming) {
                        // Show STOP during streaming
                        OpIcon24(iconRes = com.GarvoZa.xunhuoapp.R.drawable.ic_stop_24, onClick = onStopStream)
                    } else {
                        // This uses `isNotBlank` while the toggle uses `isEmpty`. For example,
                        // text "   " hides the toggle yet shows plus rather than send.
                        if (inputMode.value == InputMode.TEXT && text.value.isNotBlank()) {
                            // Show SEND arrow when has text
                            OpIcon24(
                                iconRes = com.GarvoZa.xunhuoapp.R.drawable.ic_send_arrow_24,
                                onClick = {
                                    val message = text.value.trim()
                                    if (message.isNotEmpty()) {
                                        // With attachments the view model sends; otherwise the caller does
                                        val urls = attach.urlsCsv()
                                        // A non-empty URL list routes the message through the view
                                        // model with the attachments; otherwise the caller's
                                        // `onSend` gets only the text.
                                        if (urls.isNotEmpty()) {
                                            vm.send(message, urls)
                                        } else {
                                            onSend(message)
                                        }
                                        // Text, attachments and the panel flag are reset only when
                                        // a message was sent, but focus and keyboard are released
                                        // in every case.
                                        text.value = ""
                                        attach.clear()
                                        showAttachment.value = false
                                    }
                                    focusMgr.clearFocus()
                                    keyboard?.hide()
                                })
                        } else {
                            // Show PLUS when empty or not in text mode
                            val plusIcon = if (showAttachment.value)
                                // While the attachment panel is open, the plus icon becomes a
                                // cancel icon, and the same click closes it.
                                com.GarvoZa.xunhuoapp.R.drawable.ic_action_cancel
                            else
                                com.GarvoZa.xunhuoapp.R.drawable.ic_input_action2
                            OpIcon24(iconRes = plusIcon, onClick = { showAttachment.value = !showAttachment.value })
                        }
                    }
                }
            }
        }
    }
}
