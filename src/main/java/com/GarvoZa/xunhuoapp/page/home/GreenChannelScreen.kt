/*
 * Builds the "查绿通" browsing page: a background image, a top bar with a back button, a search pill
 * with a row of first-level categories, and a white rounded panel that hosts GreenChannelBody. The
 * screen reads all of its data from GreenChannelViewModel's ui state. Taps go back up as
 * callbacks: a first-level pick calls vm.selectFirst, and the search pill navigates to the
 * "green_search" route. SecondSidebar and RightList are internal building blocks for a left
 * second-level category column and a right item list that reports when the user scrolls to its
 * end.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode
import com.GarvoZa.xunhuoapp.api.home.GreenItemVO
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun GreenChannelScreen(nav: NavController) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses the same instance and its state instead of creating a new one.
    val vm: GreenChannelViewModel = viewModel()
    // collectAsState without an initial value needs vm.ui to be a StateFlow; each emission
    // recomposes everything that reads ui.
    val ui by vm.ui.collectAsState()

    // 首次进入时初始化
    LaunchedEffect(Unit) { vm.initOnce() }

    // The Box draws the image first and the Scaffold on top; the Scaffold's container is
    // transparent, so the image shows behind the bar and the search row.
    Box(Modifier.fillMaxSize()) {
        GreenGradientBackground()

        Scaffold(
            topBar = { GreenTopBar(onBack = { safePopBackStack(nav) }) },
            containerColor = Color.Transparent
        ) { inner ->
            Column(Modifier.fillMaxSize().padding(inner)) {
                // The highlighted item is chosen by comparing each node's id with ui.firstId.
                SearchAndFirstRow(
                    list = ui.firstCats,
                    selectedId = ui.firstId,
                    onSearch = { nav.navigate("green_search") },
                    onSelectFirst = { vm.selectFirst(it) }
                )

                // Only the top-end corner is rounded (20dp); the top-start corner stays square.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(topStart = 0.dp, topEnd = 20.dp),
                    color = Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    // A second collectAsState on the same flow gives the body its own State
                    // object, so the body reads the current state itself instead of taking the
                    // already-unwrapped ui.
                    GreenChannelBody(vm, vm.ui.collectAsState()).Content()
                }
            }
        }
    }
}

/* ---------------------- 顶部：搜索框 + 一级分类横向滚动 ---------------------- */

@Composable
private fun SearchAndFirstRow(
    list: List<GreenCategoryNode>,
    selectedId: Long?,
    onSearch: () -> Unit,
    onSelectFirst: (GreenCategoryNode) -> Unit
) {
    // The padding is larger on top (17dp) than at the bottom (10dp), which separates the search
    // pill from the top bar.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 17.dp, bottom = 10.dp)
    ) {
        // 搜索框
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(RoundedCornerShape(88.dp))
                .background(Color.White)
                .clickable { onSearch() }
        ) {
            // The whole pill is one clickable Box, so this row is only a visual hint, not a text
            // field; tapping anywhere, including "搜索", calls onSearch.
            Row(
                Modifier.fillMaxSize().padding(start = 16.dp, end = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_history_search),
                    contentDescription = "search",
                    modifier = Modifier.size(20.dp),
                    tint = Color.Black
                )
                Spacer(Modifier.width(6.dp))
                Text("请输入想查相关绿通品种", color = Color(0xFF9AA1A9), fontSize = 14.sp)
                // The weighted spacer takes all the leftover width, pushing the gradient "搜索"
                // button to the right end of the pill.
                Spacer(Modifier.weight(1f))
                // The gradient offsets are in pixels, from (0,0) to (100,100). The colour change
                // runs diagonally over that square, and past it the end colour is clamped.
                Box(
                    Modifier
                        .height(32.dp)
                        .clip(RoundedCornerShape(77.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFF56D5D5), Color(0xFF23B6B0)),
                                start = androidx.compose.ui.geometry.Offset(0f, 0f),
                                end   = androidx.compose.ui.geometry.Offset(100f, 100f)
                            )
                        )
                        .padding(horizontal = 15.dp),
                    contentAlignment = Alignment.Center
                ) { Text("搜索", color = Color.White, fontSize = 14.sp) }
            }
        }

        // 一级分类横向滚动
        Row(
            Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A null selectedId highlights nothing unless a node's id is also null.
            list.forEach { f ->
                val isSelected = f.id == selectedId
                FirstCatItem(f, isSelected) { onSelectFirst(f) }
                // The spacer follows every item, the last one included, so the scrolled row ends
                // with a 10dp gap.
                Spacer(Modifier.width(10.dp))
            }
        }
    }
}

/**
 * The tile is a 46dp white rounded square holding a 44dp cropped image. The border is added with
 * then after clip and background, so it is drawn over the tile's edge.
 */
@Composable
private fun FirstCatItem(
    node: GreenCategoryNode,
    selected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.widthIn(min = 64.dp).clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .then(if (selected) Modifier.border(2.dp, Color(0xFF3FC5BE), RoundedCornerShape(14.dp)) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // Coil loads the image from catalogFileUrl. A null catalogName becomes an empty
            // description and label.
            coil.compose.AsyncImage(
                model = node.catalogFileUrl,
                contentDescription = node.catalogName.orEmpty(),
                modifier = Modifier.size(44.dp),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            node.catalogName.orEmpty(),
            color = if (selected) Color(0xFF3FC5BE) else Color(0xFF424844),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/* --------------------------- 左侧：二级分类 --------------------------- */

@Composable
internal fun SecondSidebar(
    list: List<GreenCategoryNode>,
    selectedId: Long?,
    onSelect: (GreenCategoryNode) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so the width it sets bounds the full-height white
    // column.
    Column(
        modifier
            .fillMaxHeight()
            .background(Color(0xFFFFFFFF))
    ) {
        // The scroll state does not depend on the selection, so a change in selection does not
        // scroll the selected row into view.
        val listState = rememberLazyListState()

        // The index is recomputed only when list or selectedId changes, and it is -1 when no id
        // matches. Example: ids [5, 8, 9] with selectedId 8 give 1.
        val selectedIndex = remember(list, selectedId) {
            list.indexOfFirst { it.id == selectedId }
        }

        LazyColumn(
            Modifier
                .fillMaxSize(),
            state = listState
        ) {
            // The selected row gets a white background, 27dp vertical padding instead of 20dp, and
            // a 12sp label that wraps in full. Other rows show a 14sp label on one line, ending in
            // an ellipsis.
            itemsIndexed(list) { index, it ->
                val selected = (selectedIndex == index)

                // 依赖 selected 的视觉属性统一在此准备
                val containerColor = if (selected) Color.White else Color(0xFFFCFCFC)
                val textColor      = if (selected) Color(0xFF67CAB7) else Color(0xFF89919E)
                val paddingVert    = if (selected) 27.dp else 20.dp // 只设上下内边距
                val leftHighlightW = 3.dp   // 左侧高亮条宽度

                // clickable comes before background and padding, so the whole padded row is the
                // touch target, and indication = null removes the ripple. IntrinsicSize.Min lets
                // the bar's fillMaxHeight match the label's height.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onSelect(it) }
                        .background(containerColor)
                        .padding(vertical = paddingVert)    // 只在上下留白
                        .height(IntrinsicSize.Min)
                ) {
                    // 左侧绿条：右侧两角圆角 6dp
                    Box(
                        modifier = Modifier
                            .width(leftHighlightW)
                            .fillMaxHeight()
                            .clip(
                                RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp,topStart = 0.dp,bottomStart = 0.dp)
                            )
                            .background(
                                if (selected)
                                    Brush.linearGradient(
                                        colors = listOf(Color(0xFF5EE597), Color(0xFF2E6957))
                                    )
                                else
                                    Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
                            )
                            .align(Alignment.CenterVertically)
                    )

                    // 分类名称
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 18.dp),                                 // 与绿条留出间距
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = it.catalogName.orEmpty(),
                            color = textColor,
                            fontSize = if (selected) 12.sp else 14.sp,
                            maxLines = if (selected) Int.MAX_VALUE else 1,
                            overflow = if (selected) TextOverflow.Clip else TextOverflow.Ellipsis,
                            softWrap = selected,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // One footer item always follows the categories, even when the list is empty.
            item {
                // The hint depends only on the selection, not on scrolling. Example: with 4
                // categories and index 3 selected, lastIndex is 3, so "— 已经到底啦 —" shows; with no
                // match it shows "共 4 个分类".
                val hint = when {
                    list.isEmpty() -> "暂无分类"
                    selectedIndex < 0 -> "共 ${list.size} 个分类"
                    selectedIndex == list.lastIndex -> "— 已经到底啦 —"
                    else -> "下滑加载更多"
                }
                Text(
                    hint,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                    color = Color(0xFF94A1A1),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/* --------------------------- 右侧：商品列表 + 触底加载 --------------------------- */

@Composable
internal fun RightList(
    list: List<GreenItemVO>,
    loading: Boolean,
    hasMore: Boolean,
    count: Int,
    onReachEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    val state = rememberLazyListState()
    // The effect restarts whenever list.size changes, so the end check then uses the new size. On
    // restart, snapshotFlow emits the current last visible index right away, so if new items still
    // fit on screen, onReachEnd fires again.
    LaunchedEffect(state, list.size) {
        snapshotFlow {
            // A value of -1 means nothing is visible. distinctUntilChanged keeps small scrolls
            // inside the same last item from re-firing.
            state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }
            .distinctUntilChanged()
            .collectLatest { last ->
                val total = list.size
                // Fires when the last visible index reaches the last item. Example: with 20 items,
                // a last visible index of 19 calls onReachEnd. An empty list never triggers it.
                if (total > 0 && last >= total - 1) {
                    onReachEnd()
                }
            }
    }
    Box(modifier) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state
        ) {
            // Each row gets the whole list plus its index rather than the single element.
            itemsIndexed(list) { index, _ ->
                GreenChannelRightListItem(list, index)
            }

        }
        // "加载中…" shows only while nothing has loaded yet; once rows exist, loading shows no
        // indicator here.
        if (loading && list.isEmpty()) {
            Text("加载中…", Modifier.align(Alignment.Center), color = Color(0xFF666666))
        }
        // "暂无数据" needs all three conditions: not loading, a count of zero and an empty list.
        if (!loading && count == 0 && list.isEmpty()) {
            Text("暂无数据", Modifier.align(Alignment.Center), color = Color(0xFF666666))
        }
    }
}

/* --------------------------- 其它小 UI --------------------------- */

@Composable
private fun FooterTip(text: String) {
    // Centered 12sp grey text with 10dp vertical padding across the full width.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.0.dp)
            .wrapContentWidth(Alignment.CenterHorizontally),
        color = Color(0xFF9AA1A9),
        fontSize = 12.sp
    )
}

@Composable
private fun GreenGradientBackground() {
    // Fills the parent with the bg_home drawable, cropped to cover.
    Image(
        painter = painterResource(id = R.drawable.bg_home),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun GreenTopBar(onBack: () -> Unit) {
    // The height is applied after the status-bar padding, so the bar is the status-bar inset plus
    // 33dp, with 11dp of that spent as top padding.
    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(33.0.dp)
            .padding(top = 11.0.dp)
    ) {
        // The back button sits at the start, and the title is centered across the full width,
        // independent of the button.
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(
                painter = painterResource(id = R.drawable.ic_back),
                contentDescription = null
            )
        }
        Text(
            "查绿通",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF020202),
            fontSize = 16.sp,
            fontWeight = FontWeight.Companion.SemiBold,
            textAlign = TextAlign.Companion.Center
        )
    }
}
