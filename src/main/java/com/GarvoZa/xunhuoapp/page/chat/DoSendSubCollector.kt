/*
 * Collects a stream of events and routes each one into the shared buffers object, which
 * startDripPumpLoop drains at a paced rate into _streamState. Text deltas are appended to their
 * segment. Associate questions and image URLs are split into single entries. Done only sets a
 * flag, so the pump decides when to finalize. Error cancels runningJob and then hands off to the
 * pump, commits the partial text directly, or clears all streaming state.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.chat.StreamEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * 文件作用：doSend 流处理闭包扩展，把 StreamEvent 按类型逐帧写入 StageBuffers，供 startDripPump 限速消费
 * 角色定位：核心
 */
internal suspend fun ChatViewModel.doSendSubCollector(flow: Flow<StreamEvent>) {
    flow.collect { e ->
        // buffers 已被清空（本轮已收尾）时忽略该事件
        val b = buffers ?: return@collect
        when (e) {
            is StreamEvent.Knowledge -> b.knowledge.append(e.delta)
            is StreamEvent.Reasoning -> b.reasoning.append(e.delta)
            is StreamEvent.Content -> {
                // Only the first non-null id is kept and later Content ids are ignored; the pump
                // copies it into allId once content text is shown.
                if (b.sawContentId == null && e.id != null) b.sawContentId = e.id
                b.content.append(e.delta)
                // ★ 正文 delta 到达时若仍处于思考阶段：先标记 reasoningDone，
                //   1 秒后仍在思考阶段才把 stage 切到 CONTENT。
                val cur = _streamState.value
                if (cur != null && cur.stage == StreamStage.REASONING) {
                    _streamState.value = cur.copy(
                        reasoningDone = true,
                    )
                    // Each Content delta that arrives during REASONING launches its own delayed
                    // check. The stage is re-read after the delay, so a state that was cleared or
                    // has already left REASONING is not overwritten.
                    viewModelScope.launch {
                        delay(1000L)
                        val latest = _streamState.value
                        if (latest != null && latest.stage == StreamStage.REASONING) {
                            _streamState.value = latest.copy(
                                stage = StreamStage.CONTENT,
                            )
                        }
                    }
                }
            }
            is StreamEvent.AssociateQuestion -> {
                // 文本可能含多条（按换行分隔），逐条推进 buffer
                val text = e.text.trim()
                if (text.isNotEmpty()) {
                    // For example, a text of A, a blank line, then B adds two entries, A and B,
                    // because blank lines are dropped after trimming.
                    for (q in text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }) {
                        b.associates.add(q)
                        Log.i("AssociateDebug", "Associate +1: '$q' | total=${b.associates.size}")
                    }
                }
            }
            is StreamEvent.Images -> {
                // 图片 URL 以逗号分隔，逐个推进 buffer
                if (e.urlsCsv.isNotEmpty()) {
                    // For example, "a.png, ,b.png" adds a.png and b.png, because empty pieces
                    // between commas are skipped.
                    for (u in e.urlsCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                        b.images.add(u)
                    }
                }
            }
            is StreamEvent.Done -> {
                // 标记"流已收完"，startDripPump 会在 buffer 都被消费完后再 finalize
                b.gotDoneSignal = true
            }
            is StreamEvent.Error -> {
                // 出错：取消请求。
                // 已经有字且 drip 仍在运行：标记 gotDoneSignal，由 startDripPump 排空 buffer 后统一 finalize；
                // 已经有字但 drip 不在：直接把已收的内容上屏；
                // 一个字都没有：清空流状态并停止 drip。
                runCatching { runningJob?.cancel() }
                runningJob = null
                val partial = _streamState.value
                // Only text already shown in _streamState counts here; text that is still waiting
                // in buffers does not.
                val hasAnyText = partial != null && (
                    partial.knowledge.isNotBlank() || partial.reasoning.isNotBlank() || partial.content.isNotBlank()
                )
                if (hasAnyText) {
                    val pending = buffers
                    // While the pump is running, setting the flag lets it drain the remaining
                    // buffered text and append the message itself.
                    if (pending != null && dripJob != null) {
                        pending.gotDoneSignal = true
                    } else if (partial != null) {
                        // Without a pump, only what already reached _streamState is committed, and
                        // anything still in buffers is not shown.
                        appendAssistantMessageFromState(partial)
                        _streamState.value = null
                        _isStreaming.value = false
                    }
                } else {
                    _streamState.value = null
                    _isStreaming.value = false
                    // Nulling buffers also makes any later events in this collect return early.
                    dripJob?.cancel(); dripJob = null; buffers = null
                }
                // The banner is shown on every Error path, including the one that leaves
                // finalizing to the pump.
                showNetErrorTip()
            }
        }
    }
}
