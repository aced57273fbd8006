/*
 * Renders the chat screen's bottom bar and switches between two layouts based on the view model's
 * selection flag. While messages are selected, it shows only a share bar whose copy, WeChat and
 * long-share actions act on the selected ids. Otherwise it stacks the attachment preview, a
 * shortcut row, the input row built by BottomInputBarLambda, and an optional camera/album picker.
 * Local MutableState holders for the typed text, the picker flag and the camera dialog flag are
 * created in composition and passed to child composables and small private helpers that read or
 * set them. Camera use follows a fixed order: permission check, then an explanatory dialog, then
 * the system request, then the photo.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.CameraPermissionDialog
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.AttachmentIcon
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.QuickShortcutBar
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.ShareQuickBar
import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt
import com.GarvoZa.xunhuoapp.utils.AttachmentPreviewBar
import com.GarvoZa.xunhuoapp.utils.rememberAttachmentController
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * onShortcut defaults to onSend, so the two prompt shortcuts are sent as ordinary messages unless
 * the caller supplies its own handler; greenChannelResidual only affects whether the plus button
 * is shown.
 */
@Composable
internal fun BottomInputBar(
    chatViewModel: ChatViewModel,
    streaming: Boolean,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    navController: NavController,
    greenChannelResidual: Boolean = false,
    onShortcut: (String) -> Unit = onSend,
) {
    val isSelecting by chatViewModel.selecting.collectAsState()

    val ctx = LocalContext.current
    // The hosting context must itself be an Activity, or this cast throws ClassCastException; the
    // Activity is passed on to the copy and WeChat share helpers.
    val activity = ctx as Activity
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val scope = rememberCoroutineScope()

    // 识别键盘可见性：监听 ime 底部 inset 的变化
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    var keyboardVisible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        snapshotFlow { imeInsets.getBottom(density) }
            .distinctUntilChanged()
            .collect { keyboardVisible = it > 0 }
    }

    // Because of the early return, every remember call below is skipped while selecting, so
    // Compose drops their slots; after selection ends, the typed text and both flags start again
    // from "" and false.
    if (isSelecting) {
        // The selection is read when the button is tapped, not when the lambda is remembered, so
        // an empty selection makes copy a no-op; the copy runs in the composition's scope and is
        // cancelled if this call site leaves composition.
        val onCopy = remember(chatViewModel, scope, activity, ctx, clipboard) {
            {
                if (chatViewModel.selectedIds.value.isNotEmpty()) {
                    scope.launch { copyShareLink(chatViewModel, activity, ctx, clipboard) }
                }
            }
        }
        val onShare = remember(chatViewModel, scope, activity, ctx) {
            {
                if (chatViewModel.selectedIds.value.isNotEmpty()) {
                    scope.launch { shareToWeChat(chatViewModel, activity, ctx) }
                }
            }
        }
        val onForward = remember(chatViewModel, navController) {
            {
                if (chatViewModel.selectedIds.value.isNotEmpty()) {
                    // Forwarding navigates to the "share_long" route only when at least one id is
                    // selected; the selection stays in the view model.
                    navController.navigate("share_long")
                }
            }
        }
        ShareQuickBar(onCopyLink = onCopy, onShareWeChat = onShare, onShareLong = onForward)
        return
    }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Holds the typed text; BottomInputBarLambda receives this same MutableState, so edits made
    // there feed the plus-button rule below.
    val inputText = remember { mutableStateOf("") }
    val inputMode by chatViewModel.inputMode.collectAsState()
    val voiceState by chatViewModel.voiceState.collectAsState()

    // 附件栏显示状态
    val showAttachmentBar = remember { mutableStateOf(false) }
    val attachment = rememberAttachmentController()
    val showPermissionDialog = remember { mutableStateOf(false) }
    // The system result hides the explanatory dialog whether permission was granted or denied;
    // only a grant goes on to take the photo.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) attachment.onTakePhoto()
            setCameraDialogVisible(showPermissionDialog, false)
        }

    // 外层：padding 用于设定外边距
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .wrapContentHeight()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {

            // 附件预览与快捷方式区域
            // 结构：快捷工具行在上，输入框行在下（同一列）
            AttachmentPreviewBar(controller = attachment)
            // Two shortcuts navigate to the "goods" and "greenChannel" routes and the other two
            // pass fixed prompts to onShortcut; each lambda is remembered on its dependency so
            // recompositions hand the bar the same callbacks.
            QuickShortcutBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 8.dp),
                onFindGoods = remember(navController) { { navController.navigate("goods") } },
                onCheckGreenChannel = remember(navController) { { navController.navigate("greenChannel") } },
                onDriverHealth = remember(onShortcut) { { onShortcut("司机健康") } },
                onLawConsult = remember(onShortcut) { { onShortcut("法律咨询") } }
            )

            // 左侧“更多/+”按钮：行内与输入栏同一行
            // 录音中、已输入文字或 greenChannelResidual 时隐藏
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Worked cases: recording hides the button; TEXT mode with "hi" hides it; TEXT
                // mode with empty text shows it; another mode with leftover text shows it;
                // greenChannelResidual true hides it in every case.
                val shouldShowMore = (voiceState !is VoiceState.Recording && (inputMode != InputMode.TEXT || inputText.value.isEmpty())) && !greenChannelResidual
                if (shouldShowMore) {
                    // Tapping the plus button calls newConversation on the view model; it does not
                    // touch the attachment picker flag.
                    val onNew = remember(chatViewModel) { { chatViewModel.newConversation() } }
                    Box(
                        modifier = with(ShadowExt) {
                            Modifier
                                .size(48.dp)
                                .dropShadow(Color(0xFFD0D3D5), 0.5f, 12f, 1f, 0f, 0f, CircleShape)
                        }
                            .clickable(onClick = onNew),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_action_plus),
                            contentDescription = "更多",
                            modifier = Modifier.size(48.dp)
                        )
                    }
                    // The 8dp spacer is emitted together with the button, so the input surface
                    // sits flush left when the button is hidden.
                    Spacer(modifier = Modifier.width(8.dp))
                }

                // 输入/录音面板：字数增多自动长高，不能超过 180dp
                // 动态高度：最小48dp，最大180dp
                val inputContainerShape = RoundedCornerShape(12.dp)
                // Uses the same shape as the Surface so the shadow outline follows the 12dp
                // rounded corners.
                val inputContainerModifier = with(ShadowExt) {
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .dropShadow(Color(0xFFD0D3D5), 0.5f, 12f, 1f, 0f, 0f, inputContainerShape)
                }

                // 精准居中：用 Box + heightIn 保证在有限空间内垂直居中且不越界
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .heightIn(min = 48.dp, max = 180.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        shape = inputContainerShape,
                        color = Color.White,
                        modifier = inputContainerModifier
                    ) {
                        // BottomInputBarLambda returns a composable that is invoked at once; it
                        // receives State wrappers for mode and voice state, plus the text and
                        // attachment-bar MutableStates, so it reads current values and can write
                        // back to this bar's state.
                        BottomInputBarLambda(
                            inputMode = chatViewModel.inputMode.collectAsState(),
                            text = inputText,
                            vm = chatViewModel,
                            voiceState = chatViewModel.voiceState.collectAsState(),
                            isStreaming = streaming,
                            onStopStream = onStop,
                            attach = attachment,
                            onSend = onSend,
                            focusMgr = focusManager,
                            keyboard = keyboardController,
                            showAttachment = showAttachmentBar
                        )()
                    }

                    // 录音提示固定在输入框上方 50dp 处
                    if (voiceState is VoiceState.Recording) {
                        // The tip is anchored to the top of the 48–180dp box and shifted 50dp up,
                        // so it draws above the input field without adding to the row's measured
                        // height.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.TopCenter)
                                .offset(y = (-50).dp)
                        ) {
                            VoiceTips(voiceState)
                        }
                    }
                }
            }

            // The picker row appears when the flag passed to BottomInputBarLambda as
            // showAttachment is true; it reserves a fixed 145dp, including 29dp of top padding.
            if (isAttachmentBarVisible(showAttachmentBar)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(145.dp)
                        .background(Color.Transparent)
                        .padding(top = 29.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Permission is checked at tap time: if CAMERA is already granted, the
                        // photo starts directly; otherwise only the explanatory dialog is shown,
                        // and the system request waits for the user to confirm it.
                        val onCamera = remember(ctx, attachment) { { if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) attachment.onTakePhoto() else setCameraDialogVisible(showPermissionDialog, true) } }
                        AttachmentIcon(resId = R.drawable.ic_camera, label = "相机", onClick = onCamera)
                        Spacer(modifier = Modifier.width(25.dp))
                        // Album picking calls the attachment controller directly, with no
                        // permission check in this code.
                        val onAlbum = remember(attachment) { { attachment.onPickImages() } }
                        AttachmentIcon(resId = R.drawable.ic_album, label = "相册", onClick = onAlbum)
                        Spacer(modifier = Modifier.width(25.dp))
                    }
                }
            }
        }

        // Reading the flag during composition subscribes this scope, so setting it from the camera
        // tap or the permission result recomposes and shows or removes the dialog.
        val isDialogVisible = isCameraDialogVisible(showPermissionDialog)
        if (isDialogVisible) {
            val onLaunch = remember(permissionLauncher) { { permissionLauncher.launch(Manifest.permission.CAMERA) } }
            val onDismiss = remember { { setCameraDialogVisible(showPermissionDialog, false) } }
            // visible is passed as true because the surrounding if already gates composition;
            // confirming launches the system CAMERA request, and dismissing only clears the flag.
            CameraPermissionDialog(visible = true, onConfirm = onLaunch, onDismiss = onDismiss)
        }
    }
}

/**
 * Reading value through this helper still registers a snapshot read for the calling composable, so
 * it recomposes when the flag changes.
 */
private fun isCameraDialogVisible(showPermissionDialog: MutableState<Boolean>): Boolean {
    return showPermissionDialog.value
}

/**
 * The write goes through the snapshot system, so every composable that read this flag recomposes
 * with the new value.
 */
private fun setCameraDialogVisible(showPermissionDialog: MutableState<Boolean>, value: Boolean) {
    showPermissionDialog.value = value
}

private fun isAttachmentBarVisible(showAttachmentBar: MutableState<Boolean>): Boolean {
    return showAttachmentBar.value
}

private fun setAttachmentBarVisible(showAttachmentBar: MutableState<Boolean>, value: Boolean) {
    showAttachmentBar.value = value
}
