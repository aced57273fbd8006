/*
 * Builds the root Compose screen of MainActivity and wraps it in a full-size Surface. It creates
 * the NavController, hands it back to the activity, and collects auth state. It creates the
 * signed-in ViewModels only while the user is authenticated and passes them, or null, into
 * AppNavHost. One-shot effects run app init, Tinker patch handling and start navigation, while
 * keyed effects redo routing whenever auth state or the activity's pending privacy/home flags
 * change. The activity owns the report-sheet and pending-flag state objects, so it can drive this
 * UI from outside composition.
 */
package com.GarvoZa.xunhuoapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.main.AppNavHost
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.GarvoZa.xunhuoapp.page.common.ChatFloatingBubble
import com.GarvoZa.xunhuoapp.page.common.HomeGradientBackground
import com.GarvoZa.xunhuoapp.utils.ReportBottomSheet
import com.GarvoZa.xunhuoapp.voice.VoiceWakeFloatingBubble
import com.GarvoZa.xunhuoapp.voice.VoiceWakeHost
import com.GarvoZa.xunhuoapp.voice.VoiceWakeOverlayState
import com.miteria.cargo.core.CargoDialogContainer
import com.miteria.cargo.core.GlobalCenterToast
import com.miteria.cargo.viewmodel.MainViewModel
import com.miteria.cargo.viewmodel.ViewModelGoods
import com.miteria.cargo.viewmodel.ViewModelHome
import com.miteria.cargo.viewmodel.ViewModelSubscription
import com.miteria.cargo.viewmodel.ViewModelVehicle

// ─── 主界面 Compose 内容 ───
@Composable
internal fun MainActivityScreen(activity: MainActivity) {
    // disableNavRestoreOnce 为 true 时使用不恢复状态的 NavController
    val navController = if (activity.disableNavRestoreOnce) rememberNonRestorableNavController()
                        else androidx.navigation.compose.rememberNavController()
    // Reassigned on every recomposition, so the activity always holds the controller this
    // composition is using.
    activity.navRef = navController  // ← 把引用暴露给 MainActivity

    // Not gated on auth like the ViewModels below, because the auth state itself comes from this
    // one.
    val authViewModel: AuthViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    // Each auth change recomposes this function, which re-evaluates every Authenticated check
    // below.
    val authState by authViewModel.authState.collectAsState()
    val context = LocalContext.current

    // ─── 初始化 ───
    LaunchedEffect(Unit) { initApp(context) }

    // ─── 登录状态变化时处理 ───
    val keyedAuthState = authState
    LaunchedEffect(keyedAuthState) {
        // Each change of auth state cancels the previous run and starts a new one; a run reads
        // its own key, so a late run for Loading doesn't start a second hot-fix check.
        observeAuthState(keyedAuthState, activity)
    }

    // ─── 全局 ViewModel ───
    val chatVm = if (authState is com.GarvoZa.xunhuoapp.auth.AuthState.Authenticated)
        // Because viewModel() is called only inside the branch, these are first created on
        // sign-in; until then AppNavHost receives null for each of them.
        viewModel<ChatViewModel>() else null
    val mainVm = if (authState is com.GarvoZa.xunhuoapp.auth.AuthState.Authenticated)
        viewModel<MainViewModel>() else null
    val homeVm = if (authState is com.GarvoZa.xunhuoapp.auth.AuthState.Authenticated)
        viewModel<ViewModelHome>() else null
    val vmSubscription = if (authState is com.GarvoZa.xunhuoapp.auth.AuthState.Authenticated)
        viewModel<ViewModelSubscription>() else null

    // ── 货源 / 车辆 ViewModel ──
    val vmGoods = if (authState is com.GarvoZa.xunhuoapp.auth.AuthState.Authenticated)
        viewModel<ViewModelGoods>() else null
    val vmVehicle = if (authState is com.GarvoZa.xunhuoapp.auth.AuthState.Authenticated)
        viewModel<ViewModelVehicle>() else null

    // 胶囊状态由 VoiceWakeHost 内部管理，通过 VoiceWakeOverlayState 通知
    val wakeEnabled = remember { mutableStateOf(false) }
    // VoiceWakeHost is in composition only while wakeEnabled is true; the same state object goes
    // to AppNavHost as voiceWakeEnabledState, so screens there can switch it.
    if (wakeEnabled.value) { VoiceWakeHost(nav = navController) }

    // ── 举报 Sheet 状态 ──
    val showReportSheet = activity.showReportSheetState
    val reportedText = activity.reportedTextState
    val reportStep = activity.reportStepState
    val reportReason = activity.reportReasonState

    // Dismiss and submit only clear the visibility flag; step, reason and text keep their values
    // in the activity's state.
    if (showReportSheet.value) {
        ReportBottomSheet(
            true,
            step = reportStep.intValue,
            selectedReason = reportReason.value,
            description = reportedText.value,
            onSelectReason = { reportReason.value = it },
            // 已选择原因时切到第 2 步
            onNext = { if (reportReason.value != null) reportStep.intValue = 2 },
            // 切到第 1 步
            onRechoose = { reportStep.intValue = 1 },
            onChangeDesc = { reportedText.value = it },
            onDismiss = { showReportSheet.value = false },
            onSubmit = { showReportSheet.value = false },
        )
    }

    // 读取 Tinker 补丁加载信息
    val appTinker = com.tencent.tinker.lib.tinker.Tinker.with(activity.application)
    // Read on every recomposition, but the Unit-keyed effect below sees only the values from the
    // first composition.
    val isTinkerLoaded = appTinker.isTinkerLoaded
    val patchInfo = appTinker.tinkerLoadResultIfPresent?.patchInfo

    // 处理补丁加载结果（只执行一次）
    LaunchedEffect(Unit) {
        // Runs once, with patchInfo possibly null when no load result is present.
        applyTinkerPatch(patchInfo, activity, isTinkerLoaded)
    }

    // 启动时的导航处理（只执行一次）
    LaunchedEffect(Unit) {
        handleNavStart(navController, activity)
    }

    // 判断当前页面
    val currentEntry by navController.currentBackStackEntryFlow.collectAsState(navController.currentBackStackEntry)
    // Falls back to "" before any entry exists, which matches no route set, so the chat bubble can
    // show. Routes are compared as patterns with placeholders, e.g. "login_code/{mobile}", not
    // filled-in values.
    val currentRoute = currentEntry?.destination?.route ?: ""

    // 语音唤醒页面不显示悬浮框
    val isVoiceWakePage = currentRoute == "voice_wake"
    // 隐藏悬浮框的页面
    val isHideBubblePage = currentRoute in remember { setOf(
        "home","chat", "chat?sessionId={sessionId}", "profile","history","login", "login_pwd", "login_sms", "login_code/{mobile}",
        "bind_phone", "bind_code/{mobile}", "updateGate?url={url}", "splash","goods","change_avatar","protocol/{type}"
    ) }

    // The activity's state object is remembered as is, so writes from the activity reach the
    // effect keys below.
    val pendingOpenPrivacy = remember { activity.pendingOpenPrivacyState }
    val pendingOpenHome = remember { activity.pendingOpenHomeState }

    // 处理 pendingOpenPrivacy 与登录状态变化
    LaunchedEffect(pendingOpenPrivacy.value, authState) {
        // A change of either key cancels the running call and starts a new one with the current
        // values.
        routeAuthState(activity, navController, pendingOpenPrivacy, authState)
    }

    // 处理 pendingOpenHome 与登录状态变化
    LaunchedEffect(pendingOpenHome.value, pendingOpenPrivacy.value, authState) {
        // Also keyed on the privacy flag, so home routing is re-evaluated once privacy handling
        // changes it.
        routeHomeState(navController, activity, pendingOpenHome, pendingOpenPrivacy, authState)
    }

    // ── 网络异常状态 ───────────────────────────────────────────────
    val showNetworkError = remember { mutableStateOf(false) }
    // Default message until observeNetworkError writes a new one.
    val networkErrorMsg = remember { mutableStateOf("网络异常，请检查网络后重试") }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 语音唤醒状态
        val isWakeBubbleShow by VoiceWakeOverlayState.visible.collectAsState()
        // When true, this hides the chat bubble and is passed to AppNavHost as hideBubble.
        val isVoiceWakePageOrShowing = isVoiceWakePage || isWakeBubbleShow

        // ── 监听网络错误事件 ──────────────────────────────────────────
        LaunchedEffect(Unit) {
            observeNetworkError(navController, networkErrorMsg, showNetworkError)
        }

        // ── 语音唤醒悬浮胶囊（与AI聊天悬浮框互斥，语音唤醒页面内也不显示）──────────────────
        val showBubble = isWakeBubbleShow && !isVoiceWakePage && !isHideBubblePage
        // Always composed, with visibility controlled by enabled. A click hides the overlay before
        // navigating, and launchSingleTop keeps a second voice_wake entry from stacking on top of
        // an existing one.
        VoiceWakeFloatingBubble(
            enabled = showBubble,
            onClick = {
                VoiceWakeOverlayState.hide()
                navController.navigate("voice_wake") { launchSingleTop = true }
            },
            modifier = Modifier,
        )
        // ── AI聊天悬浮框（与语音唤醒悬浮框互斥，语音唤醒页面内也不显示）──────────────────
        if (!isVoiceWakePageOrShowing && !isHideBubblePage) {
            // zIndex 1 draws this above the later sibling Box with the nav host, even though this
            // is declared first.
            ChatFloatingBubble(
                onClick = { navController.navigate("chat") { launchSingleTop = true } },
                modifier = Modifier.zIndex(1f),
                authVm = authViewModel
            )
        }

        // Children draw in order: background, then the nav host, then the dialog container, then
        // the toast on top.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // ── 首页动态渐变背景 ───────────────────────────────────────────
            HomeGradientBackground()
            AppNavHost(
                navController = navController,
                authViewModel = authViewModel,
                authState = authState,
                chatViewModel = chatVm,
                mainViewModel = mainVm,
                homeViewModel = homeVm,
                goodsViewModel = vmGoods,
                vehicleViewModel = vmVehicle,
                subscriptionViewModel = vmSubscription,
                modifier = Modifier.matchParentSize(),
                voiceWakeEnabledState = wakeEnabled,
                hideBubble = isVoiceWakePageOrShowing,
                shareTextState = activity.shareTextState,
            )

            CargoDialogContainer()
            // 全局中心 Toast（位于 DialogContainer 之上）
            GlobalCenterToast()
        }
    }
}

@Composable
@Suppress("FunctionName")
internal fun MainActivityContent(activity: MainActivity) {
    // The Surface gives the screen its theme background and content colour.
    Surface(modifier = Modifier.fillMaxSize()) {
        MainActivityScreen(activity)
    }
}
