/*
 * Builds the chat page by collecting the view model's flows and showing either a landing view or a
 * lazy list of messages, with the live streaming answer below them. Several effects share
 * listState and userDragging. userDragging mirrors whether the list is scrolling, and every
 * automatic scroll checks it and backs off. The keyboard effect follows the bottom as the keyboard
 * opens, the last-message effect scrolls when a user message is appended, and two stream effects
 * nudge the list while the answer grows, then settle it once associates appear. Pull-to-refresh
 * loads older history only in history mode and not while streaming. Image and video overlays are
 * drawn above the list.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.CenterCopyToast
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.CenterErrorToast
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.DefaultLanding
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.GradientBackground
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.StreamingAnswerBlock
import com.GarvoZa.xunhuoapp.utils.FileTypeUtils
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import com.GarvoZa.xunhuoapp.utils.video.VideoOverlayController
import com.GarvoZa.xunhuoapp.utils.video.VideoOverlayHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ChatScreen(
    nav: NavController,
    sessionId: String? = null,
    vm: ChatViewModel,
    authVm: AuthViewModel
) {
    /* ---------- 观察状态 ---------- */
    val messagesState = vm.messages.collectAsState()
    // The State holder is kept as well as the delegated value because it is handed to
    // loadMoreAndScroll; reading messagesState.value inside that coroutine sees later updates,
    // while messages is fixed for this composition.
    val messages by messagesState
    val streamState by vm.streamState.collectAsState()
    val isStreaming by vm.isStreaming.collectAsState()
    val netErrorTip by vm.netErrorTip.collectAsState()
    val selecting by vm.selecting.collectAsState()
    val isHistoryMode by vm.isHistoryMode.collectAsState()
    val loadingHistory by vm.loadingHistory.collectAsState()
    val hasMoreHistory by vm.hasMoreHistory.collectAsState()
    // True while the list is scrolling by any means (see the isScrolling effect); each auto-scroll
    // effect below returns early when it is set.
    var userDragging by remember { mutableStateOf(false) }
    var showHistoryTip by remember { mutableStateOf(false) }
    var showCopied by remember { mutableStateOf(false) }
    // rememberSaveable keeps an open image preview across configuration changes; null means no
    // preview is shown.
    var previewUrl by rememberSaveable { mutableStateOf<String?>(null) }

    /* ---------- 列表状态 ---------- */
    val listState = rememberLazyListState()
    // derivedStateOf makes isScrolling change only when a scroll starts or stops, so the effect
    // keyed on it restarts only then.
    val isScrolling by remember { derivedStateOf { listState.isScrollInProgress } }
    val scope = rememberCoroutineScope()

    /* ---------- 历史回话 ---------- */
    LaunchedEffect(sessionId) {
        // Runs again only when sessionId changes; a null id leaves the view model on its current
        // conversation.
        if (sessionId != null) vm.openHistorySession(sessionId)
    }

    val imeInsets = WindowInsets.ime
    val density = LocalDensity.current
    // Pixel tolerance for "near the bottom" in the stream effects; at density 3.0 it is 300 px.
    val bottomThresholdPx = with(density) { 100.dp.toPx() }
    // Set when the keyboard starts opening while the user is not scrolling, and cleared when the
    // keyboard is fully closed.
    var followBottomDuringIme by remember { mutableStateOf(false) }

    // 键盘弹起时，若用户未手动滚动，则让列表跟随到底部
    LaunchedEffect(Unit) {
        // These locals persist across emissions because the collector runs for the whole life of
        // this Unit-keyed effect.
        var lastImeBottom = 0
        var imeShown = false
        // Emits whenever the keyboard's bottom inset in pixels changes, which happens on every
        // frame of the keyboard animation.
        snapshotFlow { imeInsets.getBottom(density) }
            .collect { imeBottom ->
                val rising = imeBottom > lastImeBottom
                lastImeBottom = imeBottom
                // The follow decision is made once per opening. With emissions 0, 120, 480, 900 it
                // is fixed at 120 and kept through 900, and a later 0 resets it.
                if (imeBottom > 0 && !imeShown) {
                    imeShown = true
                    followBottomDuringIme = !userDragging
                } else if (imeBottom == 0) {
                    imeShown = false
                    followBottomDuringIme = false
                }
                if (!followBottomDuringIme || userDragging || !rising) return@collect

                val itemsCount = listState.layoutInfo.totalItemsCount
                if (itemsCount <= 0) return@collect
                // Runs in a child coroutine so the collector can take the next inset while this
                // scroll is in progress; the last index is the list-tail item.
                launch { listState.scrollToItem(itemsCount - 1) }
            }
    }

    LaunchedEffect(isScrolling) {
        userDragging = isScrolling   // 滚动中视为用户在手动查看
    }

    /* ---------- 新增用户消息时，滚到底部 ---------- */
    LaunchedEffect(messages.lastOrNull()?.id) {
        // Keyed on the last message's id, so appending a message re-runs this effect but
        // prepending older history, which leaves the tail unchanged, does not.
        val lastMessage = messages.lastOrNull() ?: return@LaunchedEffect

        // 只在“新增”的消息是用户消息时自动滚到底
        if (lastMessage.role != Role.USER) return@LaunchedEffect

        // 想看历史时，不打扰用户
        if (userDragging || loadingHistory) return@LaunchedEffect

        // The last index is the empty list-tail item after the stream block, so this brings both
        // the new message and any answer below it into view.
        val itemsCount = listState.layoutInfo.totalItemsCount
        if (itemsCount > 0) {
            listState.animateScrollToItem(itemsCount - 1)
        }
    }

    /* ---------- 下拉加载更多历史 ---------- */
    val pullRefreshState = rememberPullRefreshState(
        refreshing = loadingHistory,
        onRefresh = {
            if (!isHistoryMode) return@rememberPullRefreshState

            if (isStreaming) {
                // 流式输出中不加载历史，只给出提示
                showHistoryTip = true
                // The hint stays visible for 2 seconds and is then hidden again by this separate
                // coroutine.
                scope.launch {
                    delay(2000)
                    showHistoryTip = false
                }
                return@rememberPullRefreshState
            }

            if (hasMoreHistory && !loadingHistory) {
                // loadMoreHistory only starts the fetch; loadMoreAndScroll waits for the older
                // messages to arrive before it moves the list.
                scope.launch { loadMoreAndScroll(vm, listState, messagesState) }
            }
        }
    )

    /* ---------- 回答阶段变化 / 流式正文推进时，保持底部可见 ---------- */
    val currentStage = streamState?.stage
    // Text lengths, not the state object, are used as keys, so the effect below restarts each time
    // any streamed section grows.
    val knowledgeLen = streamState?.knowledge?.length
    val reasoningLen = streamState?.reasoning?.length
    val contentLen = streamState?.content?.length
    // Each key change cancels the running pass and starts a new one, so only one nudge is in
    // flight at a time.
    LaunchedEffect(currentStage, knowledgeLen, reasoningLen, contentLen, userDragging) {
        if (userDragging) return@LaunchedEffect
        val snapshot = streamState ?: return@LaunchedEffect
        val stage = snapshot.stage ?: return@LaunchedEffect

        // 联想阶段之前才维持“吸底”
        if (stage >= StreamStage.ASSOCIATES) return@LaunchedEffect

        val layoutInfo = listState.layoutInfo
        if (layoutInfo.totalItemsCount <= 0) return@LaunchedEffect

        val lastIndex = layoutInfo.totalItemsCount - 1
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        // Negative when the last visible item runs past the viewport's end. For example, an end of
        // 1800 with an item at offset 1700 and size 150 gives -50.
        val bottomGap = layoutInfo.viewportEndOffset - (lastVisible.offset + lastVisible.size)

        // 仅在接近底部时补偿，避免打断用户主动查看历史
        val nearBottom =
            lastVisible.index >= lastIndex - 1 && bottomGap >= -bottomThresholdPx
        if (!nearBottom) return@LaunchedEffect

        // Continuing the example, a gap of -50 gives remain 50, and the list scrolls 20 px in this
        // pass. Further growth triggers another pass. Gaps of 2 px or less are ignored.
        val remain = (-bottomGap).coerceAtLeast(0)
        if (remain > 2) {
            listState.scrollBy(remain.coerceAtMost(20).toFloat())
        }
    }

    /* ---------- 联想出现后，再做一次“底部到位”收口 ---------- */
    val associatesCount = streamState?.associates?.size
    // Covers stages from ASSOCIATES on, which the previous effect skips, so the two effects never
    // act on the same stage.
    LaunchedEffect(currentStage, associatesCount, userDragging) {
        if (userDragging) return@LaunchedEffect
        val snapshot = streamState ?: return@LaunchedEffect
        if (snapshot.stage < StreamStage.ASSOCIATES) return@LaunchedEffect

        val layoutInfo = listState.layoutInfo
        if (layoutInfo.totalItemsCount <= 0) return@LaunchedEffect

        val lastIndex = layoutInfo.totalItemsCount - 1
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        val bottomGap = layoutInfo.viewportEndOffset - (lastVisible.offset + lastVisible.size)
        val nearBottom =
            lastVisible.index >= lastIndex - 2 && bottomGap >= -bottomThresholdPx
        if (nearBottom) listState.scrollToItem(lastIndex)
    }

    /* ---------- UI ---------- */
    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the outer Box, so it sits beneath the transparent Scaffold.
        Box(Modifier.align(Alignment.TopStart)) {
            GradientBackground()
        }

        /* ---------- 轻提示(复制成功) ---------- */
        CenterCopyToast(showCopied) { showCopied = false }

        /* ---------- 网络错误 ---------- */
        CenterErrorToast(netErrorTip) { }

        // Combining the system-bar and keyboard insets makes inner padding lift the content and
        // bottom bar above the keyboard.
        Scaffold(
            topBar = { FinalTopBar(
                onBackClick = { nav.safePopBackStack() },
                onHistoryClick = { nav.navigate("history") },
                onNewChatClick = { vm.newConversation() },
                onAvatarClick = { nav.navigate("change_avatar") },
                onMoreClick = { },
                chatViewModel = vm,
                authViewModel = authVm
            ) },
            bottomBar = {
                    BottomInputBar(
                        chatViewModel = vm,
                        streaming = isStreaming,
                        onSend = { vm.send(it) },
                        onStop = { vm.stopCurrentStreamByUser() },
                        navController = nav
                    )
            },
            containerColor = Color.Transparent,            // 透明，让背景透上来
            contentWindowInsets = WindowInsets.systemBars.union(WindowInsets.ime)
        ) { inner ->
            val focusManager = LocalFocusManager.current
            val keyboardController = LocalSoftwareKeyboardController.current

            /* ---------- 主内容区 ---------- */
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .padding(inner)
                    .pointerInput(Unit) {
                        // 点击空白处收起键盘
                        detectTapGestures(onTap = {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        })
                    }
            ) {
                // The landing view appears only when there are no messages and no stream state;
                // the first message or stream state switches this page to the list.
                if (messages.isEmpty() && streamState == null) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // These flows are collected only while the landing branch is composed.
                        val guideMessages by vm.guideMessages.collectAsState()
                        val guideLoading by vm.guideLoading.collectAsState()
                        val userNickName by authVm.userInfo.collectAsState()
                        // A missing or blank nickname becomes an empty string.
                        val titleLine = userNickName?.nickname?.trim().orEmpty()

                        DefaultLanding(
                            guides = guideMessages,
                            guidesLoading = guideLoading,
                            nickname = titleLine,
                            onLoadGuides = { vm.loadGuideMessages() },
                            onAsk = { q -> vm.send(q) }
                        )
                    }
                } else {
                    // 仅列表区域可拉刷新，输入框与顶部栏不受影响
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .pullRefresh(pullRefreshState)
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(0.dp, 8.dp, 0.dp, 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The tip is the first list item only in history mode, and its fixed
                            // key keeps it identified when older messages are added below it.
                            if (isHistoryMode) {
                                item(key = "history-tip") {
                                    HistoryTip(
                                        streaming = isStreaming,
                                        visible = showHistoryTip,
                                        loading = loadingHistory
                                    )
                                }
                            }

                            // Video links open in the shared video overlay; any other link becomes
                            // previewUrl and opens the full-screen image preview.
                            items(messages) { msg ->
                                ChatMessageItem(
                                    message = msg,
                                    model = vm,
                                    onImageClick = { if (FileTypeUtils.isVideo(it)) VideoOverlayController.show(it) else previewUrl = it },
                                    onCopied = { showCopied = true }
                                )
                            }

                            // The key includes the session id, so a different session produces a
                            // separate list item.
                            streamState?.let { s ->
                                item(key = "stream-${s.sessionId}") {
                                    StreamingAnswerBlock(
                                        state = s,
                                        onAsk = { vm.sendAssociate(it) },
                                        hideAssociates = selecting
                                    )
                                }
                            }

                            // 底部探针
                            item(key = "list-tail") { }
                        }

                        // 下拉指示器（loadingHistory=true 时显示）
                        PullRefreshIndicator(
                            refreshing = loadingHistory,
                            state = pullRefreshState,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 4.dp)
                        )
                    }
                }
            }

            // Composed after the Column, so the preview and the video host are drawn above the
            // list.
            previewUrl?.let { url ->
                FullscreenImagePreview(
                    imagePath = url,
                    onDismiss = { previewUrl = null }
                )
            }

            VideoOverlayHost()
        }
    }
}
