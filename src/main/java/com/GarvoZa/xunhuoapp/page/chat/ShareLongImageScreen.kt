/*
 * Builds a screen for sharing chat messages as a long image: a top bar with a close icon, a
 * scrolling preview card, a bottom share bar and a centered "saved" hint. The messages come from
 * the view model's override flow when it is non-null, otherwise from the current selection. A Rect
 * state is handed to both the card item and the share bar, and a Boolean state lets the share bar
 * raise the hint, which clears itself after two seconds. The system back press is swallowed, so
 * the close icon is the screen's own way out. The preview card draws user messages as gradient
 * bubbles and all other roles as gray Markdown blocks, then ends with a footer drawn through
 * notchedTopBar.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.graphics.Rect
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.UserBubbleGradient
import com.GarvoZa.xunhuoapp.ui.utils.MarkdownText
import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt
import com.GarvoZa.xunhuoapp.utils.safePopBackStack

/**
 * 分享长图页面:
 * 顶部关闭、标题居中；下面直接展示分享卡片预览；
 * 底部栏放置分享按钮。
 * - 保存相册后，居中浮动显示“已保存到相册”轻提示。
 */
@Composable
fun ShareLongImageScreen(nav: NavController, vm: ChatViewModel) {
    //#region 基础引用/状态
    val ctx = LocalContext.current
    val act = ctx as Activity
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // 卡片区域 Rect
    val contentRectState = remember { mutableStateOf<Rect?>(null) }

    // 轻提示显示状态
    val showToast = remember { mutableStateOf(false) }

    // 有覆盖消息时直接使用，否则取选中的消息
    val overrideMessages by vm.shareOverride.collectAsState()
    val selectedIds by vm.selectedIds.collectAsState()
    // Keyed on both flows. selectedIds is read only as a key, so a change in the selection reruns
    // vm.selectedMessages(). A non-null override always wins over the selection.
    val selectedMsgs = remember(overrideMessages, selectedIds) {
        overrideMessages ?: vm.selectedMessages()
    }
    //#endregion

    //#region 生命周期
    DisposableEffect(Unit) {
        // The returned result's dispose step runs once, when this screen leaves composition. The
        // Unit key never changes, so the effect is never restarted while the screen stays shown.
        ShareOverrideDisposable(vm)
    }
    //#endregion

    //#region 拦截系统返回
    BackHandler {}
    //#endregion

    //#region 页面渐变背景
    val pageBg = Brush.verticalGradient(
        listOf(Color(0xFFEBFFFE), Color(0xFFE4F1FE))
    )
    //#endregion

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {

        // The container is transparent so the Box's vertical gradient shows behind the top bar,
        // the preview and the bottom bar.
        Scaffold(
            topBar = {

                //#region 顶部栏
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(48.dp)
                        .padding(horizontal = 12.dp)
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .align(Alignment.CenterStart)
                            .clickable {
                                Log.i("分享页面", "触发了弹出栈")
                                // Back presses are intercepted by the empty BackHandler above, so
                                // this click is the screen's own route back through the nav stack.
                                safePopBackStack(nav)
                            }
                    )
                    Text(
                        text = "分享长图",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color(0xFF000401),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                //#endregion
            },

            bottomBar = {
                //#region 底部栏：分享按钮
                ShareSurfaceContent(
                    scope = scope,
                    activity = act,
                    selected = selectedMsgs,
                    context=ctx,
                    cardRect=contentRectState,
                    showSavedTip=showToast
                )()
                //#endregion
            },
            containerColor = Color.Transparent
        ) { inner ->

            //#region 预览区
            LazyColumn(
                modifier = Modifier
                    .padding(inner)
                    .fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Invokes the returned item content with this LazyItemScope. The same
                // contentRectState object is also passed to the share bar, so both work on one
                // shared Rect holder.
                item { ShareCardItem(contentRectState, selectedMsgs)(this) }
            }
            //#endregion
        }
        // Placed after the Scaffold inside the Box, so it is drawn over the whole page. onDismiss
        // clears the same flag the share bar receives as showSavedTip.
        CenterHintToast(
            visible = showToast.value,
            text = "已保存到相册",
            onDismiss = {
                        showToast.value=false
            }
        )
    }
}
//#region 底部分享按钮
@Composable
internal fun ShareBigIcon(
    @DrawableRes icon: Int,
    label: String,
    onClick: () -> Unit
) {
    // The whole column is the click target, so taps on either the 46dp icon or the label call
    // onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(46.dp)
        )
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = Color(0xFF000401), fontSize = 12.sp, lineHeight = 17.sp)
    }
}
//#endregion

//#region 预览用内容
@Composable
fun ShareCardContentPreview(items: List<Message>) {
    // Messages are drawn in list order, each preceded by an 8dp gap. An empty list still gives a
    // card with only the header and the footer.
    val shape = RoundedCornerShape(14.dp)
    //#region 卡片主体
    Surface(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth(),
        shape = shape,
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            //#region 标题栏
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Image(
                    painter = painterResource(R.drawable.ic_avatar_ai),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text("小卡AI", color = Color(0xFF000401), fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
            }
            //#endregion

            Spacer(Modifier.height(10.dp))

            //#region 消息内容
            items.forEach { msg ->
                Spacer(Modifier.height(8.dp))
                // Only Role.USER uses the gradient bubble. Every other role falls through to the
                // gray assistant block.
                if (msg.role == Role.USER) {
                    UserBubbleGradient(message = msg.text)
                } else {
                    AssistantShareBlock(text = msg.text) // 为内容卡独立出来一个 Assistant 样式块（浅灰）
                }
            }
            //#endregion
            Spacer(Modifier.height(38.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .notchedTopBar(
                        bg = Color.White,
                        corner = 16.dp,
                        notchRadius = 6.dp,  // 缺口大小
                        notchInset = 18.dp   // 离左上角的位置
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // The left group takes weight(1f), which pushes the 70dp QR image to the right
                // edge even with Start arrangement.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start // 左 + 右
                ) {
                    // 左侧 Logo + 标题
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_avatar_ai),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp)
                        )
                        Spacer(Modifier.width(6.dp))


                        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                            Text(
                                text = "小卡AI",
                                color = Color(0xFF515055),
                                fontSize = 15.sp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("内容由AI生成，仅供参考", color = Color(0xFFA8ACB1), fontSize = 11.sp)
                        }

                    }

                    // 右侧二维码
                    Image(
                        painter = painterResource(R.drawable.ic_qr_mine),
                        contentDescription = null,
                        modifier = Modifier.size(70.dp)
                    )
                }
            }
        }
    }
    //#endregion
}
//#endregion

//#region 浅灰的“分享卡片” Assistant 样式块
@Composable
private fun AssistantShareBlock(text: String) {
    val shape = RoundedCornerShape(12.dp)
    // A light gray full-width block: a header row with a fixed label and an arrow, then the
    // message rendered as Markdown, then a disclaimer line.
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = Color(0xFFF5F7F9)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "已完成思考",
                    color = Color(0xFF222222),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The weighted spacer takes the leftover width, pinning the arrow to the row's
                // right end.
                Spacer(Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.ic_country_arrow),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
            }
            Spacer(Modifier.height(8.dp))
            MarkdownText(text = text, color =  Color(0xFF000401))
            Spacer(Modifier.height(8.dp))
            Text(
                text = "内容由AI生成，仅供参考",
                color = Color(0xFF7E7E7E),
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun CenterHintToast(
    visible: Boolean,
    text: String,
    onDismiss: () -> Unit

) {


    // zIndex only orders this layer among siblings in the parent Box, where it already comes last.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.zIndex(100f)   // 确保浮层在最上面
    ) {
        // ⏲ 自动消失
        LaunchedEffect(visible) {
            // Keyed on visible. AnimatedVisibility keeps this content composed while it fades out,
            // when visible is already false, so the check stops a second dismiss. If visible turns
            // true again, the effect restarts and the 2000 ms timer starts over.
            if (visible) {
                kotlinx.coroutines.delay(2000)
                onDismiss()
            }
        }
        // 居中容器
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            val shape = RoundedCornerShape(8.dp)
            // The Surface shape, the shadow and the inner clip all use the same 8dp rounded shape,
            // so the shadow outline matches the white box.
            Surface(
                modifier = with(ShadowExt) {
                    // 阴影跟随圆角形状
                    Modifier.dropShadow(Color(0xFF000000), 0.12f, 6f, 1f, 0f, 3f, shape)
                },
                shape = shape,
                color = Color.White
            ) {
                Box(modifier = Modifier.clip(shape )) {
                    CenterHintToastText(text)
                }
            }
        }



    }
}




/**
 * 顶部栏背景：按圆角绘制背景后再绘制内容。
 * @param bg 背景色（需和顶部条颜色一致）
 * @param corner 四角圆角半径
 * @param notchRadius 缺口半径（仅换算，未绘制）
 * @param notchInset 缺口中心到左上角的距离（仅换算，未绘制）
 */
fun Modifier.notchedTopBar(
    bg: Color,
    corner: Dp = 16.dp,
    notchRadius: Dp = 6.dp,
    notchInset: Dp = 16.dp,
): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithCache {
        // Sizes are turned into pixels once per cache build. The cache is rebuilt when the draw
        // size or the values read here change. For example, corner 16dp at density 2 gives c =
        // 32px. The graphicsLayer before this call renders the background and the content into an
        // offscreen buffer first. r and inset are computed but not read by the draw block.
        val c = corner.toPx()
        val r = notchRadius.toPx()
        val inset = notchInset.toPx()


        // The background is painted first and the content afterwards, so the content always sits
        // on top of the rounded rectangle.
        onDrawWithContent {
            // 1) 先画背景（顶部条本体）
            drawRoundRect(color = bg, cornerRadius = CornerRadius(c, c))

            // 2) 再画内容
            drawContent()
        }
    }
//#endregion

/** 居中轻提示的文字 */
@Composable
private fun CenterHintToastText(text: String) {
    // The padding sets the hint's size around the text, 16dp on each side and 6dp above and below,
    // inside the white shape.
    Text(text = text, color = Color(0xFF000401), fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/**
 * Adds 0.5 before truncating, which rounds half up for non-negative input: 10dp at density 2.75
 * gives 27.5 + 0.5 = 28.0, so 28. For negative input toInt truncates toward zero, so -10dp gives
 * -27.
 */
fun dp2px(activity: Activity, dp: Float): Int = (dp * activity.resources.displayMetrics.density + 0.5f).toInt()
