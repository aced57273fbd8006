/*
 * Renders one streaming assistant answer, choosing what to show from the ordered StreamStage of
 * the given AssistantStreamState. It stacks up to three sections: a thinking panel with retrieved
 * knowledge and reasoning, the answer body, and a column of follow-up suggestions. Two saved
 * flags, keyed to the session, decide whether the thinking panel shows its details. A stage-driven
 * effect opens the panel for a new answer and collapses it once when the answer text begins.
 * Tapping a suggestion passes its text to onAsk.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.page.chat.AssistantStreamState
import com.GarvoZa.xunhuoapp.page.chat.StreamStage
import com.GarvoZa.xunhuoapp.ui.utils.MarkdownText

@Composable
fun StreamingAnswerBlock(
    state: AssistantStreamState,
    onAsk: (String) -> Unit,
    hideAssociates: Boolean = false
) {
    // 展开/折叠状态按会话隔离
    val sessionKey = state.sessionId ?: "default"
    // Keying by sessionKey gives each session its own flags, which rememberSaveable restores after
    // recreation. Every state with a null sessionId shares the "default" entry.
    val expanded = rememberSaveable(sessionKey) { mutableStateOf(true) }
    // Records that the automatic collapse already happened for the current answer, so later stage
    // changes leave the panel as it is.
    val foldedOnce = rememberSaveable(sessionKey) { mutableStateOf(false) }

    // The effect runs on first composition and on each stage change, not on every streamed chunk,
    // so text updates within a stage never touch the flags. Example: KNOWLEDGE then REASONING keep
    // the panel open, CONTENT collapses it and sets foldedOnce, and ASSOCIATES finds foldedOnce
    // true and changes nothing.
    LaunchedEffect(state.stage) {
        // A new answer starts at KNOWLEDGE or REASONING, so the panel opens again and the one-time
        // auto-fold is re-armed.
        if (state.stage <= StreamStage.REASONING) {
            expanded.value = true
            foldedOnce.value = false
        } else if (!foldedOnce.value && state.stage >= StreamStage.CONTENT) {
            // 进入回答阶段时只自动收起一次
            expanded.value = false
            foldedOnce.value = true
        }
    }

    // The thinking panel appears from the KNOWLEDGE stage onward and stays through later stages,
    // until the finished answer is stored as a message (which empties content; a live answer holds
    // at least " ").
    if (state.stage >= StreamStage.KNOWLEDGE && state.content.isNotEmpty()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = grayBox
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Running dots while reasoningDone is false (set when the first content arrives),
                    // then a check icon.
                    if (!state.reasoningDone) {
                        Row(
                            modifier = Modifier.width(40.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ThinkingDots(6.dp, 1.6f, 0.72f, 6.dp, Color(0xFF3FC5BE), 500L)
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("深度思考中", color = Color(0xFF222222), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        Image(painter = painterResource(id = R.drawable.ic_gou), contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("已完成思考", color = Color(0xFF222222), style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                }
                // When collapsed, only the header row stays visible. Knowledge, the retrieval
                // badge and reasoning are drawn only while expanded is true.
                if (expanded.value) {
                    // The badge shows when retrieved text exists, or while retrieval is unfinished
                    // and the stage is still before REASONING. Example: at KNOWLEDGE with empty
                    // knowledge and knowledgeDone false, it reads as searching. Reaching REASONING
                    // with knowledge still empty hides it.
                    val showKnowledgeBar = state.knowledge.isNotEmpty() || (!state.knowledgeDone && state.stage < StreamStage.REASONING)
                    // This uses isNotBlank while the badge test uses isNotEmpty, so
                    // whitespace-only knowledge keeps the badge without drawing any text.
                    if (state.knowledge.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        MarkdownText(text = state.knowledge, color = Color(0xFF667085))
                    }
                    if (showKnowledgeBar) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFF3FC5BE).copy(alpha = 0.12f)
                        ) {
                            Text(
                                text = if (!state.knowledgeDone) "知识库检索中" else "知识库检索完成",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = Color(0xFF3FC5BE),
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Blank reasoning adds neither a spacer nor text.
                    if (state.reasoning.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        MarkdownText(text = state.reasoning, color = Color(0xFF667085))
                    }
                }
            }
        }
    }

    // The blank check, rather than an empty check, means the " " placeholder of a live answer
    // shows the thinking panel above it but no empty answer box until real text arrives.
    if (state.stage >= StreamStage.CONTENT && state.content.isNotBlank()) {
        Spacer(modifier = Modifier.height(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = grayBox
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                MarkdownText(text = state.content, color = Color(0xFF000401))
                Spacer(modifier = Modifier.height(8.dp))
                // The disclaimer appears only from the ASSOCIATES stage on, so it stays hidden
                // while the answer is still at CONTENT.
                if (state.stage >= StreamStage.ASSOCIATES) {
                    Text(
                        text = "内容由AI生成，仅供参考",
                        color = colorRef,
                        fontSize = 12.sp
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }

    // hideAssociates lets the caller suppress suggestions. Otherwise they need ASSOCIATES or a
    // later stage and a non-empty list.
    if (!hideAssociates && state.stage >= StreamStage.ASSOCIATES && state.associates.isNotEmpty()) {
        Spacer(modifier = Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each suggestion is a separate tappable chip sized to its text, and tapping forwards
            // the exact item string to onAsk.
            state.associates.forEach { item ->
                Surface(
                    modifier = Modifier
                        .wrapContentWidth()
                        .clickable { onAsk(item) },
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFFFFFFFF)
                ) {
                    Text(
                        text = item,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        color = Color(0xFF000401),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }
            }
        }
    }
}
