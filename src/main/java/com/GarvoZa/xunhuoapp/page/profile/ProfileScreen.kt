/*
 * Builds the profile tab with Jetpack Compose. The header comes from AuthViewModel.userInfo, while
 * the badge counts and the banner come from ProfileViewModel.ui. ProfileScreen wires both flows
 * into the layout. It asks ProfileViewModel for the banner once a user is present, and it asks
 * AuthViewModel to refresh user data each time the screen's back stack entry resumes. Taps either
 * navigate to native routes through the NavController or open a web page inside the "webview"
 * route, carrying the current access and refresh tokens and a page router in its query string. The
 * private composables below only draw what they are given and report taps through callbacks.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.common.AppBottomNavBar
import com.GarvoZa.xunhuoapp.page.common.BottomTab
import com.GarvoZa.xunhuoapp.page.common.CountBadge
import com.GarvoZa.xunhuoapp.page.common.HomeGradientBackground
import com.GarvoZa.xunhuoapp.page.common.TopNoticeRow
import java.net.URLEncoder

/**
 * This is the top-level screen. It reads state, starts the effects, and passes plain values and
 * lambdas down to the stateless pieces below, so none of them touches a view model.
 */
@Composable
fun ProfileScreen(
    nav: NavController,
    authVm: AuthViewModel,
    vm: ProfileViewModel = viewModel(),
    isVoiceMode: Boolean
) {
    // This is kept as a State rather than delegated with by. Every ui.value read below therefore
    // subscribes this composable, and it recomposes whenever ProfileViewModel emits.
    val ui = vm.ui.collectAsState()
    val context = LocalContext.current

    // 1. 获取用户信息 & 加载数据
    val userInfo by authVm.userInfo.collectAsState()
    // Logged in means only that userInfo is non-null. A null user renders the placeholder nickname
    // and no ID or address.
    val isLogin = userInfo != null

    // The effect is keyed on isLogin, so it restarts only when the login state flips. A user
    // object that changes while still logged in does not reload the banner. Going from logged in
    // to logged out runs the effect but loads nothing.
    LaunchedEffect(isLogin) {
        if (isLogin) {
            vm.loadProfileBanner()
        }
    }

    // 2. 监听页面恢复 (刷新用户信息)
    val backStackEntry = nav.currentBackStackEntryAsState().value
    // The current back stack entry is the top destination, so while this screen shows, its
    // lifecycle is this screen's. When the entry changes, DisposableEffect disposes the old
    // observer before registering one on the new lifecycle.
    val lifecycle = backStackEntry?.lifecycle
    DisposableEffect(lifecycle) {
        // A newly added lifecycle observer is replayed the events up to the current state. So if
        // the entry is already resumed, this fires at once, and it fires again each time the user
        // returns here, for example back from the edit page.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                authVm.refreshUserInfoIfLoggedIn()
            }
        }
        lifecycle?.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from holding a callback for a
        // screen that has left composition.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // 3. 数据绑定
    val nickName = userInfo?.nickname?.takeIf { it.isNotBlank() } ?: "请设置您的昵称"
    val avatarUrl = userInfo?.avatar?.takeIf { it.isNotBlank() }
    // The empty strings here are a signal: ProfileHeader skips any line whose text is blank, so a
    // missing ID or address takes no vertical space.
    val userId = userInfo?.userLoginExpandId?.let { "ID：$it" } ?: ""
    val loginAddress = userInfo?.loginAddress ?: ""

    // 通用跳转
    val onClickOpenH5 = { router: String ->
        nav.navigate("webview/${URLEncoder.encode(com.GarvoZa.xunhuoapp.api.ServerHost.url("https://mall.example:9997/?accessToken=${AuthTokenProvider.accessToken}&refreshToken=${AuthTokenProvider.refreshToken}&router=$router"), "UTF-8")}")
    }

    // Box draws its children in order. The gradient goes first and sits behind the Scaffold, whose
    // transparent container lets it show through. The bottom bar marks PROFILE as the current tab.
    Box(Modifier.fillMaxSize()) {
        HomeGradientBackground()

        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                AppBottomNavBar(
                    nav = nav,
                    currentTab = BottomTab.PROFILE,
                    voiceWakeEnabled = isVoiceMode,
                    authVm = authVm,
                    mallPath = "pages/index/mall"
                )
            }
        ) { paddingValues ->

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(top = 12.dp, start = 12.dp, end = 12.dp)
            ) {
                // Each onClickOpenH5 call builds the page address from the AuthTokenProvider
                // tokens and the given router. It then URL-encodes the whole address as UTF-8, so
                // its slashes and query characters travel as a single "webview/…" argument, and
                // navigates there. The tokens are read at tap time, not when the screen composes.
                TopNoticeRow(
                    unreadCount = ui.value.unreadNotifyCount,
                    onClickNotice = { onClickOpenH5("/pages/message/index") }
                )

                Spacer(Modifier.height(8.dp))

                // --- 顶部个人信息 ---
                ProfileHeader(
                    nickname = nickName,
                    avatarUrl = avatarUrl,
                    idText = userId,
                    addrText = loginAddress,
                    onClickHeader = { },
                    onClickEdit = {
                        nav.navigate("profile_edit") { launchSingleTop = true }
                    }
                )

                // The order links differ only by type: 0 opens all orders, and 1 to 4 follow the
                // same order as the unpaid, undelivered, delivered and after-sale counts passed
                // alongside them.
                Spacer(Modifier.height(24.dp))

                // --- 订单状态 ---
                ProfileOrderCard(
                    unpaidCount = ui.value.unpaidCount,
                    undeliveredCount = ui.value.undeliveredCount,
                    deliveredCount = ui.value.deliveredCount,
                    afterSaleCount = ui.value.afterSaleCount,
                    onClickAll = { onClickOpenH5("/pages/order/index?type=0") },
                    onClickUnpaid = { onClickOpenH5("/pages/order/index?type=1") },
                    onClickUndelivered = { onClickOpenH5("/pages/order/index?type=2") },
                    onClickDelivered = { onClickOpenH5("/pages/order/index?type=3") },
                    onClickAfterSale = { onClickOpenH5("/pages/order/index?type=4") }
                )

                Spacer(Modifier.height(12.dp))

                // --- Banner ---
                if (ui.value.bannerList.isNotEmpty()) {
                    // Only the first banner is shown, cropped into a full-width card 90dp high,
                    // and it has no click handler.
                    val bannerVo = ui.value.bannerList[0]
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(90.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                        content = {
                            AsyncImage(
                                model = bannerVo.picUrl,
                                contentDescription = "banner",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    )
                }

                // This spacer sits outside the banner check. With an empty banner list, the order
                // and service cards end up 12 + 12 = 24dp apart instead of 12 + 90 + 12. The
                // native service routes use launchSingleTop, so repeated taps do not stack copies
                // of a destination that is already on top.
                Spacer(Modifier.height(12.dp))

                // --- 核心服务区 ---
                ProfileServiceCard(
                    unreadNotifyCount = ui.value.unreadNotifyCount,
                    onClickDailyTask = { onClickOpenH5("/pages/rewardPoints/task") },
                    onClickMyPoints = { onClickOpenH5("/pages/rewardPoints/index") },
                    onClickAddress = { onClickOpenH5("/pages/address/index") },
                    onClickSlot3 = { },
                    onClickSlot4 = { },
                    // ✅ 跳转
                    onClickVehicle = { nav.navigate("vehicle_list") { launchSingleTop = true } },
                    // ✅ 跳转
                    onClickGoods = { nav.navigate("goods") { launchSingleTop = true } },
                    onClickSettings = { nav.navigate("settings") { launchSingleTop = true } }
                )
            }
        }
    }
}

// =============== UI 子组件 ===============

@Composable
private fun ProfileHeader(
    nickname: String,
    avatarUrl: String?,
    idText: String,
    addrText: String,
    onClickHeader: () -> Unit,
    onClickEdit: () -> Unit
) {
    // SpaceBetween puts the avatar group at the start of the row and the edit button at the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.clickable(onClick = onClickHeader),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The white circle shows behind the image while an avatar loads or where it is
            // transparent. Both branches clip to the same 64dp circle.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(Color.White, CircleShape)
            ) {
                // isNullOrBlank repeats the caller's check, so a blank URL from any caller still
                // falls back to the drawable.
                if (!avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "avatar",
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.ic_profile_default_avatar),
                        contentDescription = "avatar_default",
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // The text lines stack as nickname, then ID, then address. The nickname is cut to one
            // line.
            Column {
                Text(
                    text = nickname,
                    color = Color(0xFF000401),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                if (idText.isNotBlank()) {
                    Text(text = idText, color = Color(0xFF72757C), fontSize = 12.sp, lineHeight = 17.sp)
                }
                if (addrText.isNotBlank()) {
                    Text(text = addrText, color = Color(0xFF72757C), fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        }

        // Modifier order matters here. Background and clickable come before padding, so the white
        // pill and the tap area both cover the whole button, including its 12dp side padding.
        Box(
            modifier = Modifier
                .height(32.dp)
                .background(Color.White, RoundedCornerShape(17.dp))
                .clickable(onClick = onClickEdit)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "编辑资料", color = Color(0xFF000401), fontSize = 14.sp)
        }
    }
}

@Composable
private fun ProfileOrderCard(
    unpaidCount: Int,
    undeliveredCount: Int,
    deliveredCount: Int,
    afterSaleCount: Int,
    onClickAll: () -> Unit,
    onClickUnpaid: () -> Unit,
    onClickUndelivered: () -> Unit,
    onClickDelivered: () -> Unit,
    onClickAfterSale: () -> Unit
) {
    // The card and its inner Column are both painted white, so the rounded corners and the body
    // match.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(horizontal = 18.dp, vertical = 16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "我的订单", color = Color(0xFF323232), fontSize = 16.sp)
                // The weighted Spacer takes all free width, which pushes the "全部" link to the end
                // of the row.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.clickable(onClick = onClickAll),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "全部", color = Color(0xFFB2B2B5), fontSize = 12.sp)
                    // The arrow icon carries its own clickable with the same handler, so tapping
                    // either the text or the icon opens the full order list.
                    Image(
                        painter = painterResource(R.drawable.ic_all_inter_right),
                        contentDescription = "all_inter",
                        modifier = Modifier.size(14.dp).clickable(onClick = onClickAll),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // The four fixed items are spread with SpaceBetween. The first and last sit against
            // the card's 18dp inner padding.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OrderStatusItem(R.drawable.ic_profile_order_unpaid, "待付款", unpaidCount, onClickUnpaid)
                OrderStatusItem(R.drawable.ic_profile_order_undelivered, "待发货", undeliveredCount, onClickUndelivered)
                OrderStatusItem(R.drawable.ic_profile_order_delivered, "待收货", deliveredCount, onClickDelivered)
                OrderStatusItem(R.drawable.ic_profile_order_after_sale, "退款/售后", afterSaleCount, onClickAfterSale)
            }
        }
    }
}

/**
 * Draws one order shortcut. The whole column, label included, is the tap target.
 */
@Composable
private fun OrderStatusItem(iconRes: Int, label: String, count: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Box is sized by the 36dp icon, so TopEnd places the badge on the icon's upper-right
        // corner. The badge shows only for a positive count; 0 or a negative count leaves the bare
        // icon.
        Box {
            Image(painter = painterResource(iconRes), contentDescription = label, modifier = Modifier.size(36.dp), contentScale = ContentScale.Fit)
            if (count > 0) {
                CountBadge(count = count, modifier = Modifier.align(Alignment.TopEnd).padding(top = 0.dp, end = 0.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(text = label, color = Color(0xFF26262E), fontSize = 12.sp)
    }
}

/**
 * Lays the service shortcuts out as a grid of fixed-width tiles, four per row, with rows 20dp
 * apart.
 */
@Composable
private fun ProfileServiceCard(
    unreadNotifyCount: Int,
    onClickDailyTask: () -> Unit,
    onClickMyPoints: () -> Unit,
    onClickAddress: () -> Unit,
    onClickSlot3: () -> Unit,
    onClickSlot4: () -> Unit,
    onClickVehicle: () -> Unit,
    onClickGoods: () -> Unit,
    onClickSettings: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 23.dp)
        ) {
            Text(text = "我的服务", modifier = Modifier.padding(bottom = 15.dp), color = Color(0xFF323232), fontSize = 16.sp)

            // Each entry pairs an icon, a label and its click action. List order is tile order:
            // left to right, then top to bottom.
            val items = listOf(
                Triple(R.drawable.ic_profile_daily_task, "每日任务", onClickDailyTask),
                Triple(R.drawable.ic_profile_my_points, "我的点卡", onClickMyPoints),
                Triple(R.drawable.ic_profile_address, "地址管理", onClickAddress),
                Triple(R.drawable.ic_profile_vehicle, "我的车辆", onClickVehicle),
                Triple(R.drawable.ic_profile_settings, "我的设置", onClickSettings)
            )

            // chunked(4) splits the five entries into one row of 4 and one row of 1.
            val rows = items.chunked(4)
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                for (row in rows) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The dot depends on the exact label text "消息通知" together with an unread
                        // count above zero, so renaming that label detaches the dot.
                        for ((iconRes, text, action) in row) {
                            ServiceGridItemFlex(
                                iconRes,
                                text,
                                showDot = (text == "消息通知" && unreadNotifyCount > 0),
                                action
                            )
                        }
                        // The filler spacers give a short row the same four 50dp slots as a full
                        // row, so its tiles line up under the columns above. For the last row, 4 -
                        // 1 = 3 spacers are added. Without them, SpaceBetween would push two tiles
                        // in a row to the far ends.
                        repeat(4 - row.size) { Spacer(Modifier.width(50.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * The fixed 50dp width matches the filler spacers and gives every column the same slot. Longer
 * labels are cut to one line.
 */
@Composable
private fun ServiceGridItemFlex(iconRes: Int, label: String, showDot: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(50.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 8dp dot aligns to the top-right corner of the 28dp icon and is drawn over it.
        Box(contentAlignment = Alignment.TopEnd) {
            Image(painter = painterResource(iconRes), contentDescription = label, modifier = Modifier.size(28.dp), contentScale = ContentScale.Fit)
            if (showDot) {
                Box(Modifier.size(8.dp).background(Color(0xFFE7473D), CircleShape))
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = Color(0xFF5C606B), fontSize = 12.sp, maxLines = 1)
    }
}
