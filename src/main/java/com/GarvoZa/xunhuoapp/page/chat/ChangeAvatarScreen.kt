/*
 * Shows an avatar picker with a large preview of the selected avatar, a horizontal thumbnail
 * strip, an audition bar that plays the selected avatar's sample audio, and a confirm button that
 * binds the choice. The avatar list comes from ChangeAvatarViewModel's ui flow, while the bound
 * avatar and the user's tid come from AuthViewModel flows. Selection is kept as an index into
 * ui.avatarList, and effects keyed on the list, the bound avatar id and that index keep the
 * highlight and the single MediaPlayer in step. The player, its URL and its playing and preparing
 * flags are local Compose state shared by the toggle function, the selection effect and the
 * dispose effect, and each of these releases the player and clears those fields together.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.MicAnimIcon32
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.launch

/**
 * 功能: 形象选择页 + 大预览 + 横向列表 + 试听条
 */
@Composable
fun ChangeAvatarScreen(
    nav: NavController,
    authVm: AuthViewModel
) {
    val context = LocalContext.current
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so this
    // factory, and the authVm it captures, is only used the first time the screen creates a
    // ChangeAvatarViewModel for that owner.
    val vm: ChangeAvatarViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast is unchecked because create is generic. It holds here because the only
                // type requested through this factory is ChangeAvatarViewModel.
                @Suppress("UNCHECKED_CAST") return ChangeAvatarViewModel(authVm) as T
            }
        }
    )
    val ui by vm.ui.collectAsState()
    val userInfo by authVm.userInfo.collectAsState()

    // 当前头像对象 AiImageVo
    val currentAvatarObj by authVm.aiImageVo.collectAsState()
    // Null when no avatar is bound yet. In that case the initial highlight effect below falls back
    // to the first list item.
    val currentAvatarId: Int? = currentAvatarObj?.id
    // Passed to bindAvatar as is, so the confirm call can receive a null tid if user info has not
    // loaded.
    val aiTid: Long? = userInfo?.tid

    // 选中项（索引）
    var selectedIndex by remember { mutableIntStateOf(-1) }
    // 提交中的防抖
    var submitting by remember { mutableStateOf(false) }

    // 单一播放器与播放状态
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // 当前播放的音频URL，用于判断是否切换了形象
    var currentPlayingUrl by remember { mutableStateOf<String?>(null) }
    // 播放器是否仍在异步准备中
    var isPreparing by remember { mutableStateOf(false) }

    // 读取进入页时，根据当前形象ID进行初始高亮；回退到第一项；允许用户重新选择
    val avatars = ui.avatarList
    // Re-runs whenever the list instance or the bound avatar id changes. A list that arrives after
    // the screen opens, or a newly bound avatar, therefore resets the selection and overrides
    // whatever the user had tapped.
    LaunchedEffect(avatars, currentAvatarId) {
        if (ui.avatarList.isEmpty()) {
            // -1 means nothing is selected. Every reader goes through getOrNull, so the preview,
            // the name, the audition button and the confirm button all treat it as no item.
            selectedIndex = -1
            return@LaunchedEffect
        }

        // Linear search for the bound id. For example, ids [5, 9, 12] with a current id of 9 give
        // index 1, while an id of 7 or a null id leaves -1 and falls back to 0.
        var initIndex = -1
        val id = currentAvatarId
        if (id != null) {
            for (i in ui.avatarList.indices) {
                if (ui.avatarList[i].id == id) {
                    initIndex = i
                    break
                }
            }
        }
        selectedIndex = if (initIndex >= 0) initIndex else 0
    }

    // Scope tied to this composition. The audition click launches the toggle in it, so the
    // launched work is cancelled if the screen leaves composition first.
    val scope = rememberCoroutineScope()

    // 当前形象名称
    val currentName by rememberUpdatedState(
        ui.avatarList.getOrNull(selectedIndex)?.name ?: "职业小卡（女）"
    )

    // Uses the captured composition context. It is called from click handlers and from MediaPlayer
    // listener callbacks alike.
    fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // 播放/暂停指定URL的试听音频；切换到其他URL时先释放旧播放器
    fun toggleAudioPlaybackForUrl(url: String) {
        // Callers already filter out empty URLs, so this guard only matters if the function is
        // called directly with an empty string.
        if (url.isEmpty()) {
            showToast("暂无可用的试听音频")
            return
        }
        try {
            // Switching to a different URL tears the old player down first. This keeps at most one
            // MediaPlayer alive at a time.
            if (currentPlayingUrl != null && currentPlayingUrl != url) {
                player?.let { old ->
                    try {
                        if (old.isPlaying) old.stop()
                    } catch (_: Exception) {}
                    old.release()
                }
                player = null
                isPlaying = false
                currentPlayingUrl = null
            }
            // From here the three cases are: no player exists, the player belongs to this URL, or
            // a player exists with a different or cleared URL.
            val current = player
            if (current == null) {
                // The fresh player is stored before preparation starts, so a second tap on the
                // same URL reaches the isPreparing branch instead of creating another player.
                val newPlayer = MediaPlayer()
                player = newPlayer
                currentPlayingUrl = url
                // On completion the player is released and all state is cleared. The next tap on
                // the same avatar then builds a new player and plays from the start.
                newPlayer.setOnCompletionListener { mp ->
                    isPlaying = false
                    currentPlayingUrl = null
                    try {
                        mp.release()
                    } catch (_: Exception) {}
                    player = null
                }
                // Returning true marks the error as handled, which under MediaPlayer's contract
                // stops the completion listener from also firing for the same failure.
                newPlayer.setOnErrorListener { mp, what, _ ->
                    isPlaying = false
                    showToast("音频播放失败: $what")
                    try {
                        mp.release()
                    } catch (_: Exception) {}
                    player = null
                    currentPlayingUrl = null
                    true
                }
                try {
                    // setDataSource or prepareAsync can throw, for example on an unparseable URL.
                    // The catch below then releases this player and resets state without touching
                    // the outer handler.
                    newPlayer.setDataSource(context, Uri.parse(url))
                    // isPreparing stays true until onPrepared runs. During that window taps on the
                    // same URL are ignored and playback starts automatically once preparation
                    // finishes.
                    isPreparing = true
                    newPlayer.prepareAsync()
                    newPlayer.setOnPreparedListener { mp ->
                        isPreparing = false
                        mp.start()
                        isPlaying = true
                    }
                } catch (e: Exception) {
                    showToast("音频播放异常: ${e.message ?: "未知错误"}")
                    try {
                        newPlayer.release()
                    } catch (_: Exception) {}
                    player = null
                    isPlaying = false
                    currentPlayingUrl = null
                }
            } else if (currentPlayingUrl == url) {
                // Ignored while preparing, because calling pause or start before the prepared
                // callback is not a valid MediaPlayer state transition.
                if (isPreparing) {
                    // 仍在准备中，准备完成后会自动播放
                } else if (current.isPlaying) {
                    // Pausing keeps the player and its URL, so the next tap on the same avatar
                    // resumes from the paused position instead of restarting.
                    current.pause()
                    isPlaying = false
                } else {
                    current.start()
                    isPlaying = true
                }
            } else {
                // Reached when a player exists but currentPlayingUrl is null or differs. After
                // releasing it, the recursive call finds player null and takes the creation
                // branch, so the recursion goes only one level deep.
                try {
                    if (current.isPlaying) current.stop()
                } catch (_: Exception) {}
                try {
                    current.release()
                } catch (_: Exception) {}
                player = null
                isPlaying = false
                currentPlayingUrl = null
                toggleAudioPlaybackForUrl(url)
            }
        } catch (e: Exception) {
            // Last-resort handler for anything thrown outside the inner try blocks. It releases
            // whatever player is stored and clears all playback state.
            showToast("音频播放异常: ${e.message ?: "未知错误"}")
            try {
                player?.release()
            } catch (_: Exception) {}
            player = null
            isPlaying = false
            currentPlayingUrl = null
        }
    }

    // Keyed on Unit so it registers once. onDispose reads the delegated state at disposal time,
    // which means it releases whichever player is current when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            try {
                if (isPlaying) {
                    player?.stop()
                }
            } catch (_: Exception) {}
            try {
                player?.release()
            } catch (_: Exception) {}
            player = null
            isPlaying = false
            currentPlayingUrl = null
        }
    }

    // 当 selectedIndex 变化时，如果播放的URL与新选中形象的URL不同，则停止并释放播放器
    // 下次点击试听时会为新形象重新创建播放器
    LaunchedEffect(selectedIndex) {
        // The URL is null while the index is -1, which makes any active playback stop. For
        // example, if avatar A's sample is playing and the user taps avatar B with a different
        // URL, the player is released; if B has the same URL, playback continues.
        val selectedUrl = ui.avatarList.getOrNull(selectedIndex)?.auditionUrl
        // 如果当前正在播放，且播放的URL与新选中形象的URL不同，停止播放
        if (currentPlayingUrl != null && currentPlayingUrl != selectedUrl) {
            player?.apply {
                try {
                    if (this.isPlaying) stop()
                } catch (_: Exception) {}
                try {
                    release()
                } catch (_: Exception) {}
            }
            player = null
            isPlaying = false
            currentPlayingUrl = null
        }
    }

    // 基础布局
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
    ) {
        // 主体布局
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // 顶部标题与返回（居中标题）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    .height(44.dp)
            ) {
                // 左侧返回按钮
                androidx.compose.foundation.Image(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "back",
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 0.dp)
                        .size(20.dp)
                        .clickable { safePopBackStack(nav) },
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )

                // 中间文字标题
                Text(
                    text = "选择形象",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF111111),
                    textAlign = TextAlign.Center
                )
            }

            // 大预览区域（当前形象）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 65.dp),
                contentAlignment = Alignment.Center
            ) {
                // Null while the list is empty or nothing is selected. In that case the preview
                // request gets no data.
                val selected = ui.avatarList.getOrNull(selectedIndex)
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(selected?.bigAvatar)
                        .crossfade(true)
                        .build(),
                    contentDescription = "大预览头像",
                    modifier = Modifier
                        .size(160.dp, 200.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomEnd = 80.dp,
                                bottomStart = 80.dp
                            )
                        ),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 横向形象列表
            Box {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        // 左侧16dp缩进
                        contentPadding = PaddingValues(start = 16.dp),
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A thumbnail tap only changes selectedIndex. That change drives the
                        // preview, the name text, the 2dp border on the chosen item, and the
                        // selection effect that stops audio belonging to another URL.
                        itemsIndexed(ui.avatarList) { index, item ->
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(item.bigAvatar)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = item.name,
                                modifier = Modifier
                                    .padding(end = 12.dp)
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(
                                        if (index == selectedIndex) 2.dp else 0.dp,
                                        Color(0xFF3FC5BE),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { selectedIndex = index },
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }

            // 试听条：形象名称在前，"试听"按钮在后
            Spacer(modifier = Modifier.height(30.dp))
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                // 语音条 351x52，背景白色，圆角16，左右内边距16
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(351.dp, 52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White) // 白色背景
                        .padding(start = 16.dp, end = 16.dp), // 左右边距16
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon's animation follows isPlaying from the player state. Its onToggle
                    // callback is empty, so playback is controlled only by the 试听 button.
                    MicAnimIcon32(isPlaying = isPlaying, onToggle = {})

                    Spacer(modifier = Modifier.width(14.dp))

                    // 当前形象名称
                    Text(
                        text = currentName,
                        color = Color(0xFF000401),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // 把试听按钮推到右侧
                    Spacer(modifier = Modifier.weight(1f))

                    // 试听按钮：60x30，背景白色，边框颜色 #3FC5BE，文字 #3FC5BE，圆角6
                    val onAudition: () -> Unit = {
                        val url = ui.avatarList.getOrNull(selectedIndex)?.auditionUrl
                        if (!url.isNullOrEmpty()) {
                            // The URL is known to be non-empty here. The toggle runs inside the
                            // screen's coroutine scope rather than directly in the click handler.
                            scope.launch {
                                toggleAudioPlaybackForUrl(url)
                            }
                        } else {
                            // Shown when the selected avatar has no audition URL, or when nothing
                            // is selected.
                            showToast("暂无可用的试听音频")
                        }
                    }
                    // Same 60x30 size, white background and 6dp teal border as described above.
                    // The whole box is the tap target for onAudition.
                    Box(
                        modifier = Modifier
                            .size(60.dp, 30.dp)
                            .background(Color.White)
                            .border(1.dp, Color(0xFF3FC5BE), RoundedCornerShape(6.dp))
                            .clickable(onClick = onAudition),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("试听", color = Color(0xFF3FC5BE), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            // 底部确定按钮
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 16.dp)
                        .size(351.dp, 46.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xFF3FC5BE))
                        .clickable(enabled = !submitting) {
                        // submitting is checked here as well as through the enabled flag, which
                        // guards against a second tap that arrives before recomposition disables
                        // the button.
                        if (submitting) return@clickable
                        // Null when nothing is selected. That case only shows a toast and leaves
                        // submitting false.
                        val target = ui.avatarList.getOrNull(selectedIndex)
                        if (target != null) {
                            // Set before the call so the button is disabled while the bind request
                            // is in flight. The callback below is the only place that sets it back
                            // to false.
                            submitting = true
                            // The callback re-enables the button, shows the message returned by
                            // the view model, and pops back only when ok is true. On failure the
                            // user stays on the screen and can retry.
                            vm.bindAvatar(aiTid, target.id) { ok, msg ->
                                submitting = false
                                // 提示
                                showToast(msg)
                                // 成功返回上一页
                                if (ok) {
                                    safePopBackStack(nav)
                                }
                            }
                        } else {
                            // Reached when the list is empty or the index is -1 at the moment of
                            // the tap.
                            showToast("请选择有效的形象")
                        }
                    }, contentAlignment = Alignment.Center
                ) {
                    Text("确定", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
