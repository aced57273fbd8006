/*
 * Drives a chat screen: it keeps the message list, a live assistant reply fed by a streaming
 * request, paged history loading, voice input with recognition, text-to-speech playback,
 * multi-select and share state, and guide texts, each exposed as a read-only StateFlow over a
 * private or internal mutable one. Sending appends a user message, puts a placeholder reply in
 * streamState, resets the stage buffers, starts the drip pump and launches the stream collector as
 * runningJob; stopping turns the partial reply into an ordinary message. nextId is the one counter
 * for local message ids, and history loading moves it past the ids it assigns. newConversation,
 * openHistorySession and resetAllStates each clear overlapping parts of this shared state,
 * resetAllStates the most.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.chat.ChatHistoryRepository
import com.GarvoZa.xunhuoapp.api.chat.ChatPrompt
import com.GarvoZa.xunhuoapp.api.chat.ChatRecordVO
import com.GarvoZa.xunhuoapp.api.chat.ChatRepository
import com.GarvoZa.xunhuoapp.api.chat.ChatStreamRepository
import com.GarvoZa.xunhuoapp.api.chat.StreamEvent
import com.GarvoZa.xunhuoapp.api.chat.TextToVoiceStreamRepository
import com.GarvoZa.xunhuoapp.api.util.TencentAsrRepository
import com.GarvoZa.xunhuoapp.utils.LocationStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class ChatViewModel : ViewModel() {

    init {
        Log.i("HotfixTest","ChatVM hotfix probe #2025-10-23-B")
    }

    // ====== 对外状态 ======
    internal val _netErrorTip = MutableStateFlow(false)
    val netErrorTip: StateFlow<Boolean> = _netErrorTip.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Next local message id, incremented after each use; reset to 1 for a new conversation and
     * moved to 2*totalCount+1 after a first history page so new messages get ids above the history
     * ids.
     */
    private var nextId = 1L

    // AI 流式合并状态（只给 UI 使用）
    internal val _streamState = MutableStateFlow<AssistantStreamState?>(null)
    /**
     * Holds the reply still being streamed; null when no reply is in progress or after it has been
     * turned into a message.
     */
    val streamState: StateFlow<AssistantStreamState?> = _streamState.asStateFlow()

    internal val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    // 流式 + 历史
    private val streamRepo = ChatStreamRepository(com.GarvoZa.xunhuoapp.api.ServerHost.url("https://api.chat-service.example/app/"))
    /**
     * Null until the first send or ensureSessionId creates a random UUID, or openHistorySession
     * sets an existing one; newConversation clears it so the next send starts a new session.
     */
    private var currentSessionId: String? = null
    
    private val _inputMode = MutableStateFlow(InputMode.TEXT)
    val inputMode: StateFlow<InputMode> = _inputMode.asStateFlow()

    // 语音相关状态
    internal val _voiceState = MutableStateFlow<VoiceState>(VoiceState.Idle)
    val voiceState: StateFlow<VoiceState> = _voiceState.asStateFlow()
    /**
     * Job that updates the elapsed time while recording; cancelled before each new recording and
     * when recording finishes.
     */
    private var recordTimerJob: Job? = null

    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * When true, doSendSub answers with mockMarkdown locally and makes no request.
     */
    private var mockAnswerEnabled = false // 写死的开关，仅本地生效
    private val mockMarkdown = """
    ## 功能对比表（示例）

    下面是一个用于测试渲染效果的 Markdown 表格示例：

    | 功能模块       | 免费版 | 专业版 | 说明 |
    |----------------|:------:|:------:|------|
    | 实时数据分析   | ❌     | ✅     | 专业版支持更高的数据刷新频率 |
    | 多端同步       | ✅     | ✅     | 包含手机、平板与网页端 |
    | 自动备份       | ❌     | ✅     | 每日自动备份，保留 30 天历史记录 |
    | 客服支持       | 标准客服 | 专属客服 | 专属客服响应更快 |
    | API 调用       | 限制   | 不限   | 可用于系统集成与自动化 |

    ---

    ### 表格下方示例引用

    > 以上为演示表格内容，用于测试 Markdown 渲染效果。你可以自由修改字段、列数或样式。

    ### 示例标题：城市夜景

    > 这是一张用于测试 Markdown 图片渲染的示例图片。

    ![示例图片](https://picsum.photos/600/300)
    """.trimIndent()

    /**
     * Raises the flag right away and leaves the next step to showNetErrorTipDelay in a coroutine,
     * with 1500 ms as the default duration.
     */
    internal fun showNetErrorTip(autoMillis: Long = 1500L) {
        _netErrorTip.value = true
        viewModelScope.launch { showNetErrorTipDelay(autoMillis) }
    }

    // CSV 切片
    private fun splitCsvUrls(csv: String?): List<String> =
        csv?.split(',')?.mapNotNull { it.trim().takeIf(String::isNotEmpty) } ?: emptyList()

    /** 一键清空当前会话（“新对话”） */
    fun newConversation() {
        // Cancels the running stream first so its collector cannot write into the state cleared
        // below; the history flag is also dropped so input is usable again.
        cancelStreaming()
        currentSessionId = null
        _streamState.value = null
        _messages.value = emptyList()
        nextId = 1L
        _isHistoryMode.value = false
    }

    // === 满意度：本地 optimistic + 远程提交 ===
    fun toggleSatisfaction(id: Long, target: Boolean) {
        val list = _messages.value
        val idx = list.indexOfFirst { it.id == id }
        // Ids no longer in the list, for example after a new conversation, are ignored.
        if (idx < 0) return

        val m = list[idx]
        // Tapping the same choice twice clears it: with satisfaction true and target true the new
        // value is null; with satisfaction null or false and target true it becomes true.
        val newSat: Boolean? = if (m.satisfaction == target) null else target

        // 1) 本地 optimistic 更新（不等网络）
        _messages.value = list.toMutableList().also { it[idx] = m.copy(satisfaction = newSat) }

        // 2) 远程同步
        val remoteId = m.allId
        // Only messages that carry a server record id are submitted; local-only messages keep the
        // change just in memory.
        if (remoteId != null ) {
            viewModelScope.launch {
                val resp = chatRepo.submitSatisfaction(remoteId, newSat)
                // A failed submit is only logged; the local value stays as set above, so screen
                // and server can differ.
                resp.exceptionOrNull()?.let { err ->
                    // 失败不回滚，仅打印
                    Log.e("Satisfaction", "提交满意度失败: ${err.message}", err)
                }
            }
        }
    }

    // 每拍至少移动 1 个字符，避免出现 0
    internal val dripTickMs = 50L

    /**
     * Converts a chars-per-second rate to chars per 50 ms tick, truncating and never below 1: 60
     * cps gives 3.0 so 3, 28 cps gives 1.4 so 1, 10 cps gives 0.5 raised to 1.
     */
    internal fun charsPerTick(cps: Int): Int =
        (cps * dripTickMs / 1000.0).coerceAtLeast(1.0).toInt()


    /* ======================== 合并输出实现 ======================== */

    internal var dripJob: Job? = null

    /**
     * With the 50 ms tick, knowledge and reasoning advance 3 characters per tick and content 1, so
     * the answer text appears more slowly than the stages before it.
     */
    internal val knowledgeCharsPerSec = 60
    internal val reasoningCharsPerSec = 60
    internal val contentCharsPerSec   = 28

    /**
     * Pending text per stage plus associate and image lists and two markers; the drip pump drains
     * it into streamState, and resetBuffers makes a fresh instance for every send.
     */
    internal data class StageBuffers(
        val knowledge: StringBuilder = StringBuilder(),
        val reasoning: StringBuilder = StringBuilder(),
        val content:   StringBuilder = StringBuilder(),
        val associates: MutableList<String> = mutableListOf(),
        val images: MutableList<String> = mutableListOf(),
        var sawContentId: Long? = null,
        var gotDoneSignal: Boolean = false
    )
    /**
     * Null outside a send; replaced by resetBuffers and set to null by stop, cancel and reset.
     */
    internal var buffers: StageBuffers? = null

    /** 新建空缓冲，并停掉旧的滴灌泵 */
    private fun resetBuffers() {
        buffers = StageBuffers()
        // The old pump is cancelled here because doSendSub calls startDripPump right after;
        // calling them in the other order would cancel the new pump instead.
        dripJob?.cancel()
        dripJob = null
    }

    /** 把 builder 前 n 个字符移动到目标 setter，并从 builder 删除 */
    internal fun StringBuilder.moveChars(dst: (String) -> Unit, n: Int): Int {
        // Nothing moves when the builder is empty or n is zero or negative, and dst is not called
        // then.
        if (isEmpty() || n <= 0) return 0
        // Takes at most what is there: with "abcdef" and n = 4, dst gets "abcd", the builder keeps
        // "ef" and 4 is returned; with n = 10 all six move and 6 is returned.
        val take = n.coerceAtMost(length)
        val s = substring(0, take)
        delete(0, take)
        dst(s)
        return take
    }

    /** 复制当前状态到 UI（只负责可见内容） */
    private fun emitCopy(st: AssistantStreamState, loadingOverride: Boolean? = null) {
        // Publishes a new copy with its own associates list so the UI state does not share that
        // list with st; loadingOverride replaces the loading flag only when non-null.
        _streamState.value = st.copy(
            knowledge = st.knowledge,
            associates = st.associates.toMutableList(),
            loading = loadingOverride ?: st.loading
        )
    }

    // 发送纯文本，非阻塞
    fun send(text: String) = doSendSub(text, null)

    // 带图片（逗号分隔的 URL）
    fun send(text: String, fileUrlsCsv: String) = doSendSub(text, fileUrlsCsv)

    fun stopCurrentStreamByUser() {
        // Only acts while a reply is shown; with no stream state there is nothing to keep.
        val st = _streamState.value ?: return

        // 先取消协程，避免还在继续收包
        runCatching { runningJob?.cancel() }
        runningJob = null

        // 无论 allId 有没有，都本地展示一次
        appendAssistantMessageFromState(st)

        // 复位 UI 状态
        _streamState.value = null
        // Stream state, flag, pump and buffers are all cleared so the next send starts from
        // scratch.
        _isStreaming.value = false
        dripJob?.cancel(); dripJob = null
        buffers = null
    }
    /** 取消时落一条“回答已取消”的助手消息到通用消息列表。 */
    private fun appendAssistantCanceledMessage(st: AssistantStreamState) {
        // Uses fixed text for text and reasoning rather than anything streamed so far; an allId of
        // 0 or below becomes null.
        val msg = Message(
            id = nextId++,
            role = Role.ASSISTANT,
            text =  "回答已取消",
            knowledge = "",
            knowledgeDone = true,
            reasoning = "用户已取消本次回答",
            attachments = st.attachments.toList(),
            satisfaction = null,

            // 使用流里的 assistant allId，便于满意度评价
            allId =  st.allId.takeIf { it > 0 }
        )
        _messages.value = _messages.value + msg
    }

    /** 发起一次对话（SSE 流式返回） */
    fun doSendSub(text: String, fileUrlsCsv: String?) {
        // Surrounding spaces are trimmed before sending; blank input returns with no message
        // added.
        val content = text.trim()
        if (content.isBlank()) return

        // 防抖：正在流就不把新消息塞进去
        if (runningJob?.isActive == true) return

        // 清掉上轮已 DONE 的 UI
        _streamState.value?.let { cur ->
            if (cur.stage >= StreamStage.DONE) _streamState.value = null
        }

        // 插入用户消息（文本 + 图片）
        appendUserMessage(content, fileUrlsCsv)
        // 如果写死开关打开，本地生成一条 mock 助手 Markdown 消息，并跳过网络
        if (mockAnswerEnabled) {
            // The mock reply is appended as a finished message; no session id, stream state or
            // buffers are touched.
            _messages.value = _messages.value + Message(
                id = nextId++,
                role = Role.ASSISTANT,
                text = mockMarkdown,
                knowledge = null,
                knowledgeDone = true,
                reasoning = null,
                attachments = emptyList(),
                satisfaction = null
            )
            return
        }
        // 建/复用会话 ID
        if (currentSessionId == null) currentSessionId = UUID.randomUUID().toString()

        // 起一个占位助手气泡
        _streamState.value = AssistantStreamState(
            stage = StreamStage.REASONING,
            loading = true,
            sessionId = currentSessionId,
            content = " "
        )
        // Stage starts at REASONING with loading true and content as a single space; isStreaming
        // stays true until stop, cancel or the collector changes it.
        _isStreaming.value = true

        // 重置缓冲 & 启动合并泵
        resetBuffers()
        // Must run after streamState is set, since startDripPump reads it and returns without a
        // pump when it is null.
        startDripPump()

        // 发起流；collect 必须仍是 suspend 上下文，不能在普通 fun 里直接 collect
        runningJob = viewModelScope.launch {
            // The session id is read when the coroutine runs; the stream is handed to
            // doSendSubCollector and the job is kept in runningJob so later sends are refused
            // while it is active.
            doSendSubCollector(streamRepo.stream(ChatPrompt(
                sessionId = currentSessionId!!,
                content = content,
                fileUrl = fileUrlsCsv ?: ""
            ),   tenantId = 1
            ))
        }
    }


    /** 手动停止（可选） */
    fun cancelStreaming() {
        // Unlike stopCurrentStreamByUser this keeps nothing: partial reply text is not added to
        // messages, and streamState is not touched.
        runningJob?.cancel()
        runningJob = null
        _isStreaming.value = false
        dripJob = null
        buffers = null
    }

    /** 快速发送（联想词点击等） */
    fun sendAssociate(question: String) = send(question)
    /**
     * Re-asks the user question that comes before the given assistant message.
     */
    fun resendByAssistantMessageId(assistantId: Long) {
        // Refused while a stream is active, just like a new send.
        if (runningJob?.isActive == true) {
            Log.w("Resend", "streaming in progress, ignore refresh")
            return
        }

        val list = _messages.value
        val aIndex = list.indexOfFirst { it.id == assistantId }
        // -1 (unknown id) and 0 (nothing before it) both end here with a fallback assistant
        // message.
        if (aIndex <= 0) {
            appendAssistantMessage("（找不到可重发的问题）")
            return
        }

        // Searches backwards from the message just before the assistant one, so the nearest
        // earlier user message wins: for [user A, assistant, user B, assistant X], resending X
        // picks B.
        val prevUser = list.subList(0, aIndex).asReversed().firstOrNull { it.role == Role.USER }
        if (prevUser == null || prevUser.text.isBlank()) {
            appendAssistantMessage("（找不到可重发的问题）")
            return
        }

        // 只重发纯文本
        send(prevUser.text)
    }

    /* ================= 内部工具 ================= */

    /** 追加用户消息（支持图片 URL 列表，去重） */
    private fun appendUserMessage(text: String, fileUrlsCsv: String?) {
        // Blank parts are dropped and duplicates removed keeping first order: "a, ,b,a" gives [a,
        // b].
        val urls = fileUrlsCsv?.let { splitCsvUrls(it).distinct() } ?: emptyList()
        val msg = Message(
            id = nextId++,
            role = Role.USER,
            text = text,
            attachments = urls
        )
        _messages.value = _messages.value + msg
    }

    /** 把当前流式状态落成一条“助手消息”，并清空状态里的文本 */
    internal fun appendAssistantMessageFromState(st: AssistantStreamState) {
        // Blank content becomes a fixed placeholder; blank knowledge and reasoning become null,
        // and allId 0 or below becomes null.
        val msg = Message(
            id = nextId++,
            role = Role.ASSISTANT,
            text = st.content.ifBlank { "（无内容）" },
            knowledge = st.knowledge.takeIf { it.isNotBlank() },
            knowledgeDone = st.knowledgeDone || st.knowledge.isNotBlank(),
            reasoning = st.reasoning.takeIf { it.isNotBlank() },
            attachments = st.attachments.toList(),
            satisfaction = null,
            allId = st.allId.takeIf { it > 0 }
        )
        _messages.value = _messages.value + msg
        // st is changed in place after the message is built, so that state object no longer holds
        // the text just saved.
        st.content = ""
        st.knowledge = ""
        st.reasoning = ""
        st.knowledgeDone = false
    }

    /** 仅表达的简单助手文本消息（内部降级） */
    private fun appendAssistantMessage(text: String) {
        // Sets only text; the other fields take Message defaults.
        val msg = Message(
            id = nextId++,
            role = Role.ASSISTANT,
            text = text
        )
        _messages.value = _messages.value + msg
    }

    /** 启动滴灌泵：按 cps 从 buffers 移入 UI 字段，每拍 dripTickMs */
    internal fun startDripPump() {
        // Cancels any previous pump first so at most one loop drains the buffers.
        dripJob?.cancel()
        // The loop works on the state object captured here; if streamState is replaced later, the
        // loop keeps this reference.
        val st = _streamState.value ?: return
        dripJob = viewModelScope.launch { startDripPumpLoop(st) }
    }

    /**
     * 打开某个历史会话：
     * - 切换到历史模式（禁用输入框）
     * - 清空当前消息与流式状态，重置分页游标
     * - 拉取第一页记录
     */
    fun openHistorySession(sessionId: String) {
        // Reopening the session already shown in history mode with messages loaded does nothing,
        // so no duplicate fetch happens.
        if (_isHistoryMode.value && currentSessionId == sessionId && _messages.value.isNotEmpty()) return

        // 进入历史模式
        cancelStreaming()
        // cancelStreaming leaves streamState, so it is cleared here before switching.
        _streamState.value = null
        _messages.value = emptyList()
        currentSessionId = sessionId
        _isHistoryMode.value = true

        // 重置分页
        _hasMoreHistory.value = true
        // Paging restarts at page 1 with zero records counted; hasMoreHistory stays true until a
        // response says otherwise.
        historyPageNo = 1
        loadedRecordCount = 0L

        viewModelScope.launch {
            fetchHistoryPage(isLoadMore = false)
        }
    }

    /** 加载更多历史（向上滚动时调用） */
    fun loadMoreHistory() {
        // Skips while a page is loading, after the end was reached, or outside history mode.
        if (_loadingHistory.value || !_hasMoreHistory.value || !_isHistoryMode.value) return
        // The page number is advanced before the request so fetchHistoryPage reads it; on failure
        // it is stepped back, on an empty page it stays advanced and hasMoreHistory turns false.
        historyPageNo += 1
        viewModelScope.launch {
            val ok = fetchHistoryPage(isLoadMore = true)
            if (!ok) {
                // 拉取失败时回退页码
                historyPageNo -= 1
            }
        }
    }

    // ====== 历史相关字段 ======
    private val _isHistoryMode = MutableStateFlow(false)
    val isHistoryMode: StateFlow<Boolean> = _isHistoryMode.asStateFlow()

    private val _loadingHistory = MutableStateFlow(false)
    val loadingHistory: StateFlow<Boolean> = _loadingHistory.asStateFlow()

    private val _hasMoreHistory = MutableStateFlow(true)
    val hasMoreHistory: StateFlow<Boolean> = _hasMoreHistory.asStateFlow()

    /**
     * Page being requested; moved by loadMoreHistory and reset to 1 on open or reset.
     */
    private var historyPageNo = 1
    /**
     * One record per page; each record yields up to two messages.
     */
    private val historyPageSize = 1

    private val historyRepo = ChatHistoryRepository()

    // 历史累计条数（用于判断是否还有更多）
    private var loadedRecordCount = 0L

    /**
     * Builds up to two messages from one record: a user message when the question is non-blank,
     * and an assistant message when there is an answer, think content, or only a script; both
     * share the record id as allId and the same satisfaction.
     */
    private fun toMessagesWithMessageIds(vo: ChatRecordVO, userId: Long, assistantId: Long): List<Message> {
        val list = mutableListOf<Message>()

        val qText = vo.question.orEmpty()
        if (qText.isNotBlank()) {
            list += Message(
                id = userId,
                role = Role.USER,
                text = qText,
                attachments = splitCsvUrls(vo.questionImgUrl),
                // 用户满意度
                satisfaction = vo.chatSatisfaction,
                allId = vo.id
            )
        }

        // Script-only means a non-blank script with neither answer nor think content; such a
        // record shows a fixed placeholder text.
        val isScriptOnly = (vo.script?.isNotBlank() == true) &&
                vo.answer.isNullOrBlank() &&
                vo.thinkContent.isNullOrBlank()
        val hasAnswerLike = !vo.answer.isNullOrBlank() || !vo.thinkContent.isNullOrBlank()

        if (hasAnswerLike || isScriptOnly) {
            // With think content but no answer, the assistant text is empty and only reasoning is
            // filled.
            val assistantText = when {
                !vo.answer.isNullOrBlank()   -> vo.answer!!
                isScriptOnly                 -> "执行了一条命令"
                else                         -> ""
            }

            list += Message(
                id = assistantId,
                role = Role.ASSISTANT,
                text = assistantText,
                reasoning = vo.thinkContent, // 思考内容
                attachments = splitCsvUrls(vo.searchResultImgUrl),
                // 助手满意度
                satisfaction = vo.chatSatisfaction,
                allId = vo.id
            )
        }

        return list
    }

    /**
     * 拉取某页历史并写入 _messages
     * @return 是否拉取成功（失败时外层回退页码）
     */
    private suspend fun fetchHistoryPage(isLoadMore: Boolean): Boolean {
        // Without a session id nothing is fetched and false is returned, so loadMoreHistory steps
        // its page back.
        val sid = currentSessionId ?: return false
        _loadingHistory.value = true

        // The success branch runs inside the inline fold, so its return true leaves the function
        // directly and skips the trailing also; that is why the empty-page path clears the loading
        // flag itself.
        return historyRepo.fetchRecords(
            sessionId = sid,
            pageNo = historyPageNo,
            pageSize = historyPageSize
        ).fold(
            onSuccess = { (records, totalCount) ->
                if (records.isNullOrEmpty()) {
                    // An empty page ends paging and still counts as success.
                    _hasMoreHistory.value = false
                    _loadingHistory.value = false
                    return true
                }

                // 按总条数倒推每条记录的消息 id：页码越大 id 越小，页内下标越大 id 越大
                val n = records.size
                val newMsgs = mutableListOf<Message>()
                records.forEachIndexed { i, vo ->
                    val base = totalCount * 2 - ((historyPageNo - 1) * historyPageSize + (n - 1 - i)) * 2
                    // Each record gets an even assistant id and the odd id below it for the user:
                    // with totalCount 5 and page size 1, page 1 gives base 10 - (0+0)*2 = 10, so
                    // ids 9 and 10; page 2 gives 10 - (1+0)*2 = 8, so 7 and 8.
                    val userId = base - 1
                    val assistantId = base
                    // Load-more pages are prepended as older messages; the first page replaces the
                    // list and sets nextId to 2*totalCount+1, 11 for 5 records, so new local
                    // messages come after every history id.
                    newMsgs += toMessagesWithMessageIds(vo, userId, assistantId)
                }
                if (isLoadMore) _messages.value = newMsgs + _messages.value
                else { _messages.value = newMsgs; nextId = 2*totalCount + 1 }

                loadedRecordCount += n
                _hasMoreHistory.value = loadedRecordCount < totalCount
                true
            },
            onFailure = { false }
        ).also { _loadingHistory.value = false }
    }
    /**
     * Recording and Playing, which finishVoiceRecord also uses while recognition runs, both block
     * switching between text and voice.
     */
    fun toggleInputMode() {
        // 录音或识别中禁止切换
        if (_voiceState.value is VoiceState.Recording || _voiceState.value is VoiceState.Playing) return
        _inputMode.value = if (_inputMode.value == InputMode.TEXT) InputMode.VOICE else InputMode.TEXT
    }

    /** 生成录音临时文件路径 */
    private fun newTempFilePath(context: Context): String {
        // The name comes from the current millisecond time; the first external cache directory is
        // used, falling back to internal cache when there is none.
        val name = "voice_${System.currentTimeMillis()}.m4a"
        val dir = context.externalCacheDirs.firstOrNull() ?: context.cacheDir
        return File(dir, name).absolutePath
    }

    /** 开始录音 */
    fun startVoiceRecord(context: Context) {
        // A second start while recording is ignored.
        if (_voiceState.value is VoiceState.Recording) return

        val path = newTempFilePath(context)

        runCatching {
            // Any earlier recorder is released before a new one is made.
            mediaRecorder?.release()
            mediaRecorder = MediaRecorder()
            mediaRecorder?.apply {
                // MediaRecorder needs source, then output format, then encoder, and prepare before
                // start; here MPEG-4 with AAC at 96,000 bit/s and 16,000 Hz from the microphone.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96_000)
                setAudioSamplingRate(16_000)
                setOutputFile(path)
                prepare()
                start()
            }
        }.onSuccess {
            // State changes to Recording only after start succeeded; on any exception the state
            // stays as it was and the error is only logged.
            val start = System.currentTimeMillis()
            _voiceState.value = VoiceState.Recording(
                startMs = start,
                elapsedMs = 0L,
                willCancel = false,
                filePath = path
            )
            // 计时
            recordTimerJob?.cancel()
            // The timer gets the same start time stored in the state.
            recordTimerJob = viewModelScope.launch { voiceRecordTimer(start) }
        }.onFailure {
            Log.e("ChatVM", "startVoiceRecord error", it)
        }
    }

    /** 手势移动：根据 deltaY 判断是否处于“上滑取消”状态 */
    fun updateVoiceDrag(deltaYFromPress: Float) {
        // Ignored unless recording.
        val rec = _voiceState.value as? VoiceState.Recording ?: return
        // 向上滑动（Y减小）超过 100px 视为取消
        val willCancel = deltaYFromPress < -100f
        // The state is only replaced when the flag flips, not on every move.
        if (willCancel != rec.willCancel) {
            _voiceState.value = rec.copy(willCancel = willCancel)
        }
    }

    /** 结束录音：取消则删除；否则送去识别 */
    fun finishVoiceRecord() {
        // Only acts on a recording in progress.
        val rec = _voiceState.value as? VoiceState.Recording ?: return
        // The timer is stopped first so elapsed time stops updating.
        recordTimerJob?.cancel(); recordTimerJob = null

        // 停止录制
        runCatching { mediaRecorder?.stop() }
        runCatching { mediaRecorder?.release() }
        // Each call is wrapped separately: MediaRecorder.stop() throws when no valid audio was
        // captured, and release and the null reset must still happen.
        mediaRecorder = null

        val path = rec.filePath
        val file = File(path)

        // A cancelled recording deletes the file and returns to Idle without recognition.
        if (rec.willCancel) {
            runCatching { file.delete() }
            _voiceState.value = VoiceState.Idle
            return
        }

        // 切到“识别中”占位（保持 filePath）
        _voiceState.value = VoiceState.Playing(path)

        // Recognition blocks, so it runs on the IO dispatcher; the temp file is deleted after it
        // finishes whatever the result, and the result goes to finishVoiceRecordSend on the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            // 同步阻塞识别，返回 Result
            val result = asrRepo.recognizeFileBlocking(file)

            runCatching { file.delete() }

            withContext(Dispatchers.Main) {
                // 识别完成，回到空闲
                finishVoiceRecordSend(result)
            }

        }
    }

    /**
     * Each release is wrapped so one failure does not skip the rest.
     */
    override fun onCleared() {
        super.onCleared()
        recordTimerJob?.cancel()
        runCatching { mediaRecorder?.release() }; mediaRecorder = null
        runCatching { mediaPlayer?.release() };   mediaPlayer = null
        runCatching { tts.stop() }
    }



    // —— 内存态（不持久化）——
    val selecting = MutableStateFlow(false)
    /**
     * Selection is in memory only; ids refer to Message.id values in messages.
     */
    val selectedIds = MutableStateFlow<Set<Long>>(emptySet())

    /**
     * Returns the existing session id or creates and stores a random one, the same rule doSendSub
     * uses.
     */
    fun ensureSessionId(): String {
        if (currentSessionId == null) {
            currentSessionId = UUID.randomUUID().toString()
        }
        return currentSessionId!!
    }
    fun enterSelect(firstId: Long? = null) {
        selecting.value = true
        // Selection starts with just firstId selected, or nothing.
        selectedIds.value = if (firstId != null) setOf(firstId) else emptySet()
    }
    fun exitSelect() {
        selecting.value = false
        selectedIds.value = emptySet()
    }
    fun toggleSelect(id: Long) {
        val s = selectedIds.value.toMutableSet()
        // add returns false when the id is already present, so the call toggles: selected ids are
        // removed, others added.
        if (!s.add(id)) s.remove(id)
        selectedIds.value = s
    }
    fun selectedMessages(): List<Message> {
        val s = selectedIds.value
        // Keeps message-list order, not selection order, and ignores selected ids that are not in
        // the list.
        return messages.value.filter { it.id in s }
    }

    private val _shareOverride = MutableStateFlow<List<Message>?>(null)
    /**
     * Non-null while a single plain-text message is to be shared; clearShareOverride resets it to
     * null.
     */
    val shareOverride: StateFlow<List<Message>?> = _shareOverride

    fun startShareLongWithPlainText(text: String) {
        Log.i("diaoyognle ",text)
        // The id comes from the clock rather than nextId, so the message counter is unchanged and
        // the message is never added to messages.
        val m = Message(
            id = System.currentTimeMillis(),
            role = Role.ASSISTANT,
            text = text,
            knowledge = "",
            knowledgeDone = true,
            reasoning = "",
            attachments = emptyList(),
            satisfaction = null,
        )
        _shareOverride.value = listOf(m)
    }
    fun clearShareOverride() { _shareOverride.value = null }

    // ======= 语音播放相关状态 =======
    private val ttsStreamRepo = TextToVoiceStreamRepository(com.GarvoZa.xunhuoapp.api.ServerHost.url("https://api.chat-service.example/app/"))

    /** 当前正在播放的“来源标识”（按 item 级别由调用方传 key） */
    private val _playingSourceKey = MutableStateFlow<Any?>(null)
    /**
     * Key of the item being read aloud, or null; onStopped from the player clears it.
     */
    val playingSourceKey: StateFlow<Any?> = _playingSourceKey.asStateFlow()


    // 播放器
    private val tts = TtsAudioPlayer(ttsStreamRepo, viewModelScope)
    /** 手动触发朗读；再次点击同一来源则停止。context 由调用处注入 */
    fun ttsPlayStream(
        context: Context,
        text: String,
        sourceKey: Any? = null
    ) {
        // Tapping the item that is already playing stops it; a null key never matches, so such
        // calls always start playback.
        if (sourceKey != null && _playingSourceKey.value == sourceKey) {
            tts.stop()
            _playingSourceKey.value = null
            return
        }

        // 委托播放器
        tts.play(
            context = context,
            text = text,
            sourceKey = sourceKey,
            onStopped = { _playingSourceKey.value = null }
        )

        // 置位当前 source
        _playingSourceKey.value = sourceKey
    }
    private val asrRepo = TencentAsrRepository()
    /**
     * Job of the current stream collection; doSendSub and resendByAssistantMessageId refuse to
     * start while it is active.
     */
    internal var runningJob: Job? = null

    private val chatRepo = ChatRepository()
    private val _guideMessages = MutableStateFlow<List<String>>(emptyList())
    val guideMessages = _guideMessages.asStateFlow()

    private val _guideLoading = MutableStateFlow(false)
    val guideLoading = _guideLoading.asStateFlow()

    /** 载入引导文案（已有内容或正在载入时跳过） */
    fun loadGuideMessages() {
        // Skips while loading or once texts exist; after a failure the list stays empty, so a
        // later call tries again.
        if (_guideLoading.value || _guideMessages.value.isNotEmpty()) return
        viewModelScope.launch {
            _guideLoading.value = true

            // Uses the latest location snapshot; without one the loading flag is reset and nothing
            // is requested.
            val loc = LocationStore.latest
            if (loc == null) {
                Log.e("ChatVM", "loadGuideMessages: snapshot is NULL，无法生成引导语")

                _guideLoading.value = false
                return@launch
            }

            // 从定位快照取 weather / temperature / province / city / district
            val resp = chatRepo.getGuidanceText(
                weather = loc.weather,
                temperature = loc.temperature,
                province = loc.province,
                city = loc.city,
                district = loc.district
            )


            // Only non-blank texts are kept, replacing the list as a whole.
            if (resp.isSuccess) {
                // 过滤空白后整体替换
                val arr = resp.getOrThrow()
                _guideMessages.value = arr.filter { it.isNotBlank() }
            }

            // A failure is only logged; guideMessages keeps its previous value.
            resp.exceptionOrNull()?.let {
                Log.e("ChatVM", "loadGuideMessages from getGuidanceText error: ${it.message}", it)
            }

            // Reached on both success and failure, so the loading flag does not stay set after the
            // request.
            _guideLoading.value = false
        }
    }
    /** 彻底重置所有状态到冷启动时的样子 */
    fun resetAllStates() {
        // UI 数据
        _messages.value = emptyList()
        // Unlike newConversation this also resets paging, selection, input mode, voice state and
        // playback, and releases the recorder and player.
        _streamState.value = null
        _isStreaming.value = false
        dripJob = null
        buffers = null

        // 会话 & 计数
        currentSessionId = null
        nextId = 1L

        // 历史模式与分页
        _isHistoryMode.value = false
        _loadingHistory.value = false
        _hasMoreHistory.value = true
        historyPageNo = 1
        loadedRecordCount = 0L

        // 多选
        selecting.value = false
        selectedIds.value = emptySet()

        // 输入/语音
        _inputMode.value = InputMode.TEXT
        _voiceState.value = VoiceState.Idle

        // 播放状态
        _playingSourceKey.value = null

        // 后台任务 & 资源
        runCatching { runningJob?.cancel() }; runningJob = null
        // Jobs and media are handled last, after the flows are reset; each step is wrapped so one
        // failure does not stop the rest.
        runCatching { recordTimerJob?.cancel() }; recordTimerJob = null
        runCatching { mediaRecorder?.release() }; mediaRecorder = null
        runCatching { mediaPlayer?.release() };   mediaPlayer = null
        runCatching { tts.stop() }
    }
}
