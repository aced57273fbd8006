/*
 * Runs the paced loop that moves characters from buffers into _streamState once per dripTickMs.
 * Each tick copies the current state and drains up to a per-tick count from the first non-empty
 * segment, checked in the order knowledge, reasoning, content. It then flushes images, releases
 * one associate question once all text is drained, and fills allId. The loop stops when buffers or
 * the state becomes null. It finalizes when the Done flag is set and every buffer is empty,
 * appending the message and clearing streaming.
 */
package com.GarvoZa.xunhuoapp.page.chat

import kotlinx.coroutines.delay

/**
 * 文件作用：doSend 限速泵主循环扩展，按每秒字符数与 tick 间隔控制字符流速，逐 tick 把 Buffers 字符推到 UI
 * 角色定位：核心
 */
internal suspend fun ChatViewModel.startDripPumpLoop(st: AssistantStreamState) {
    // 已推进到的最靠后的 stage，从初始状态开始
    var prevStage = st.stage

    while (true) {
        // If either value has been nulled elsewhere, for example by the Error path, the loop ends
        // without appending a message.
        val b = buffers ?: break
        val cur = _streamState.value ?: break
        // The lists are copied, so adding attachments or associates changes only this tick's copy
        // and not the state that is currently published.
        var patched = cur.copy(associates = cur.associates.toMutableList(), attachments = cur.attachments.toMutableList())

        // 本 tick 是否有改动需要写回
        var touched = false
        fun markStage(next: StreamStage) {
            // The stage only moves forward in enum order, so a call with REASONING after
            // ASSOCIATES is ignored.
            if (next > prevStage) { prevStage = next; patched = patched.copy(stage = next); touched = true }
        }

        // 当前该推哪一段：谁先有谁拿
        val segment: StreamStage? = when {
            b.knowledge.isNotEmpty() -> StreamStage.KNOWLEDGE
            b.reasoning.isNotEmpty() -> StreamStage.REASONING
            b.content.isNotEmpty()   -> StreamStage.CONTENT
            else                     -> null
        }

        val perTick = when (segment) {
            StreamStage.KNOWLEDGE -> charsPerTick(knowledgeCharsPerSec)
            StreamStage.REASONING -> charsPerTick(reasoningCharsPerSec)
            StreamStage.CONTENT   -> charsPerTick(contentCharsPerSec)
            else -> 0
        }
        val wroteNow = if (segment == null || perTick <= 0) 0 else when (segment) {
            StreamStage.KNOWLEDGE -> b.knowledge.moveChars(
                { p -> patched = patched.copy(knowledge = patched.knowledge + p); touched = true },
                perTick)
            StreamStage.REASONING -> b.reasoning.moveChars(
                { p -> patched = patched.copy(reasoning = patched.reasoning + p); touched = true },
                perTick)
            // doSendSub starts content as a single-space placeholder; the first real text replaces it.
            StreamStage.CONTENT   -> b.content.moveChars(
                { p -> patched = patched.copy(content = if (patched.content.isBlank()) p else patched.content + p); touched = true },
                perTick)
            else -> 0
        }
        // 知识/思考段有字符写出时推进 stage；正文段的 stage 由 Content 事件切换
        if ((segment == StreamStage.KNOWLEDGE || segment == StreamStage.REASONING) && wroteNow > 0) markStage(segment)

        // 图片：buffer 攒到的图片整体推进 UI
        if (b.images.isNotEmpty()) {
            patched.attachments.addAll(b.images)
            b.images.clear()
            touched = true
        }
        // 关联问题：只有知识/思考/正文三个 buffer 都空时，每 tick 取出一条放进 associates
        val reasoningEmpty = b.knowledge.isEmpty() && b.reasoning.isEmpty() && b.content.isEmpty()
        if (b.associates.isNotEmpty() && reasoningEmpty) {
            val q = b.associates.removeAt(0)
            patched.associates.add(q)
            markStage(StreamStage.ASSOCIATES)
            touched = true
        }

        // 正文已有字且 allId 尚未设置时，用流中拿到的 content id 补上
        val sawId = b.sawContentId
        // An allId of zero or less counts as unset, and the id is applied only once some content
        // text exists.
        if (sawId != null && patched.content.isNotEmpty() && patched.allId <= 0L) {
            patched = patched.copy(allId = sawId)
            touched = true
        }

        if (touched) {
            _streamState.value = patched
        }

        // finalize 条件——收到结束信号且所有流入 buffer 都消化完才收尾：
        val allDrained = b.knowledge.isEmpty() && b.reasoning.isEmpty() && b.content.isEmpty()
            && b.associates.isEmpty() && b.images.isEmpty()
        if (b.gotDoneSignal && allDrained) {
            // 正式定稿：从 _streamState 取出当前最新值写入消息
            val finalState = _streamState.value ?: patched
            appendAssistantMessageFromState(finalState)
            _isStreaming.value = false
            dripJob?.cancel(); dripJob = null; buffers = null
            return
        }

        // 没拿到任何字符的 tick 也别 busy-loop —— 等下个 tick 看网络回灌。
        delay(dripTickMs)
    }
}
