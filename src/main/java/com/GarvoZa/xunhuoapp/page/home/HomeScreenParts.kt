package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.utils.NavScriptRouter
import com.miteria.cargo.filter.FilterState
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.ui.GoodsTopBarScreen
import com.miteria.cargo.viewmodel.SortType
import com.miteria.cargo.viewmodel.ViewModelHome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 顶部栏：城市（点开选城）、搜索框（进搜索页）、消息（带未读角标）。 */
@Composable
internal fun HomeTopSearchBar(
    cityName: String,
    unreadMessageCount: Int,
    onClickLocation: () -> Unit,
    onClickSearch: () -> Unit,
    onClickMessage: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The city label is not weighted, so it is measured at full width before the search field
        // gets the remaining space. maxLines = 1 keeps a long name on one line.
        Text("$cityName ▾", Modifier.clickable(onClick = onClickLocation), color = Color(0xFF141E33), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // weight(1f) gives the search pill whatever width the city label and the message box
        // leave. The first padding sits outside the white background and the second inside it.
        Row(
            Modifier.weight(1f).padding(horizontal = 10.dp).height(36.dp).clip(RoundedCornerShape(18.dp))
                .background(Color.White).clickable(onClick = onClickSearch).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_history_search), contentDescription = "搜索", Modifier.size(18.dp), tint = Color.Black)
            Text("搜索货源", Modifier.padding(start = 6.dp), color = Color(0xFFB2B2B5), fontSize = 14.sp)
        }
        // The badge is overlaid at the Box's top-right corner, and the label's end and top padding
        // leave room for it. Counts above 99 read "99+".
        Box(Modifier.clickable(onClick = onClickMessage)) {
            Text("消息", Modifier.padding(end = 6.dp, top = 4.dp), color = Color(0xFF141E33), fontSize = 14.sp)
            if (unreadMessageCount > 0) {
                Text(
                    if (unreadMessageCount > 99) "99+" else "$unreadMessageCount",
                    Modifier.align(Alignment.TopEnd).clip(CircleShape).background(Color(0xFFFF4D4F)).padding(horizontal = 4.dp),
                    color = Color.White, fontSize = 9.sp,
                )
            }
        }
    }
}

/** 排序、起止地、已选标签的筛选栏；悬浮时白底。 */
@Composable
internal fun HomeFloatBar(
    selectedTags: List<String>,
    fromProvince: String,
    fromCityName: String,
    toProvince: String,
    toCityName: String,
    sortType: SortType,
    onSortTypeChange: (SortType) -> Unit,
    onOpenFilter: () -> Unit,
    onTapFromCity: () -> Unit,
    onTapToCity: () -> Unit,
    onSwapCities: () -> Unit,
    onRemoveTag: (String) -> Unit,
    showFloatBar: Boolean = true,
) {
    // showFloatBar only switches the background between white and transparent; the bar's content
    // is the same either way.
    Box(Modifier.fillMaxWidth().background(if (showFloatBar) Color.White else Color.Transparent).padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Blank city names fall back to the placeholders 起始地 and 目的地. Provinces are passed on
        // unchanged.
        GoodsTopBarScreen(
            fromProvince, fromCityName.ifBlank { "起始地" }, toProvince, toCityName.ifBlank { "目的地" }, sortType,
            selectedTags, onRemoveTag, onSortTypeChange, onOpenFilter, onTapFromCity, onTapToCity, onSwapCities,
        )
    }
}

/** 删除标签后稍候保存筛选条件（连续删除只保留最后一次），保存后列表按新条件重载。 */
internal suspend fun filterTagJob(filterState: FilterState, scope: CoroutineScope) {
    // Cancelling the calling coroutine during this 300ms wait skips the save. The function cancels
    // nothing itself, so the caller must cancel the previous job for quick removals to collapse
    // into a single save.
    delay(300)
    SaveFilterCriteriaAction(filterState, scope)()
}

/** 首页第一部分：Banner 轮播，点击打开其 H5 地址。 */
@Composable
internal fun HomeBanner(uiState: State<HomeUiState>, nav: NavController) {
    val banners = uiState.value.banners
    // With no banners nothing is drawn, so the pager is never created with zero pages.
    if (banners.isEmpty()) return
    // The page-count lambda reads banners.size, so the pager follows the current list length.
    val pagerState = rememberPagerState { banners.size }
    // Auto-scrolling restarts whenever the banner list changes, and stops when the banner leaves
    // composition.
    LaunchedEffect(banners) { bannerAutoScroll(pagerState, banners) }
    val page = BannerCarouselPage(banners) { url -> NavScriptRouter.handleScript(nav, "xk://web?url=" + android.net.Uri.encode(url)) }
    HorizontalPager(pagerState, Modifier.padding(horizontal = 12.dp).fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp))) {
        // The page composable is called with the pager scope and the page index.
        page.invoke(this, it)
    }
}

/** 首页第二部分：工具入口（查绿通、货车市场）。 */
@Composable
internal fun HomeToolEntries(nav: NavController) {
    // Both entries take weight(1f), so after the 12dp gap they split the row width equally.
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeEntry("查绿通", R.drawable.ic_profile_goods_green, Modifier.weight(1f)) { nav.navigate("greenChannel") }
        HomeEntry("货车市场", R.mipmap.ic_cargo_item_car_logo, Modifier.weight(1f)) { nav.navigate("truck_market") }
    }
}

@Composable
private fun HomeEntry(title: String, icon: Int, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so the white card and its press feedback share
    // the rounded corners. The last padding is the inner spacing.
    Row(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(icon), contentDescription = null, Modifier.size(28.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, color = Color(0xFF141E33), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** 列表为空（加载结束后）：提示并可重新加载。 */
@Composable
internal fun HomeEmptyView(viewModel: ViewModelHome, isRefreshingState: State<Boolean>, isLoadingState: State<Boolean>) {
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("暂无货源", color = CargoColors.COLOR_FF323232, fontSize = 14.sp)
        // The reload link is hidden while a refresh or load is running, so it cannot start
        // another. Tapping it calls init(true) on the view model.
        if (!isRefreshingState.value && !isLoadingState.value) {
            Text("点击重新加载", Modifier.padding(top = 8.dp).clickable { viewModel.init(true) }, color = Color(0xFF23B6B0), fontSize = 14.sp)
        }
    }
}
