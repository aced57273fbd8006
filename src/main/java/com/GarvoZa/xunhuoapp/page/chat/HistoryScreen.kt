/*
 * Builds a search screen with a title bar, a search field and a paged list of past items, all
 * driven by the StateFlows of a HistoryViewModel. HistoryScreen collects those flows, hands a
 * SearchHistoryStore to the view model once, and passes user actions back to it as callbacks; the
 * private composables below only draw and report events. Focus on the search field switches
 * showHistory, which recolours the page and lays HistoryOverlayPanel over the list, below the
 * measured bottom of the search bar. The overlay shows suggestions while the input has non-blank
 * text and the saved search terms otherwise. HistoryList asks for the next page when its footer
 * row scrolls into view.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

private val ColorTitle = Color(0xFF000401)
private val ColorSub = Color(0xFFA8ACB1)
/**
 * Page colour used when the overlay is hidden; with the overlay shown, the Surface and Column
 * switch to white so the page matches the panel.
 */
private val GrayBg = Color(0xFFF5F7F9)

@Composable
fun HistoryScreen(
    vm: HistoryViewModel,
    onBack: () -> Unit,
    onClickItem: (HistoryViewModel.HistoryItem) -> Unit
) {
    // Each collectAsState subscription recomposes the screen when its flow emits, so every UI
    // decision below reads the latest view-model values.
    val items by vm.items.collectAsState()
    val loading by vm.loading.collectAsState()
    val hasMore by vm.hasMore.collectAsState()
    val showHistory by vm.showHistory.collectAsState()
    val historyList by vm.history.collectAsState()
    val input by vm.input.collectAsState()
    val suggestions by vm.suggestions.collectAsState()

    val ctx = LocalContext.current
    // Keyed on Unit, this runs once while the screen stays in composition; the store is built from
    // the current Context and owned by the view model afterwards.
    LaunchedEffect(Unit) { vm.initStore(SearchHistoryStore(ctx)) }

    Surface(
        color = if (showHistory) Color.White else GrayBg
    ) {
        val density = LocalDensity.current
        // Holds the measured bottom of the search bar. It starts at 0.dp, so before the first
        // layout pass the overlay would begin just 8dp from the top.
        var topBarBottom by remember { mutableStateOf(0.dp) }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(if (showHistory) Color.White else GrayBg)
            ) {
                HistoryTopBar(onBack = onBack)
                Spacer(Modifier.height(8.dp))

                HistorySearchBar(
                    value = input,
                    onValueChange = { vm.onInputChange(it) },
                    onSearch = { vm.search(input.text) },
                    onFocusChange = { vm.showHistoryPanel(it) },
                    onClear = { vm.clearInput() },
                    active = showHistory,
                    modifier = Modifier.onGloballyPositioned {
                        // boundsInParent is measured against the Column, whose top matches the Box
                        // the overlay is drawn in, so this pixel value converted to dp can be used
                        // directly as the overlay's top padding.
                        topBarBottom = with(density) { it.boundsInParent().bottom.toDp() }
                    }
                )


                Spacer(Modifier.height(8.dp))

                HistoryList(
                    list = items,
                    loading = loading,
                    hasMore = hasMore,
                    onLoadMore = { vm.loadMore() },
                    onClickItem = onClickItem
                )
            }

            // Drawn after the Column inside the same Box, and given zIndex 1, so the panel sits
            // above the list rather than pushing it down.
            if (showHistory) {
                HistoryOverlayPanel(
                    f = topBarBottom + 8.dp,
                    showSuggestions = input.text.isNotBlank(),
                    suggestions = suggestions,
                    historyList = historyList,
                    onPick = { term -> vm.search(term) },
                    onTap = { term -> vm.useHistoryTerm(term) },
                    onDelete = { term -> vm.deleteHistory(term); vm.showHistoryPanel(true) },
                    onClearAll = { vm.clearHistory(); vm.showHistoryPanel(true) },
                    onDismiss = { vm.showHistoryPanel(false) }
                )
            }
        }
    }
}



@Composable
private fun HistoryTopBar(
    height: Dp = 56.dp,
    onBack: () -> Unit
) {
    // statusBarsPadding comes before height, so the 56dp applies inside the status-bar inset. The
    // 17dp vertical padding leaves 56 − 2×17 = 22dp for content, which matches the title's 22sp
    // line height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(height)
            .padding(horizontal = 12.dp, vertical = 17.dp),

        contentAlignment = Alignment.Center
    ) {

        // This full-width box overlaps the centred title in the outer Box and pins the back icon
        // to the start edge, so the title stays centred regardless of the icon.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.CenterStart)
                .clip(CircleShape)
            ,
            contentAlignment = Alignment.CenterStart
        ) {
            // Only the 18dp icon is clickable, not the whole row.
            Image(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .size(18.dp)
                    .clickable { onBack() }
            )
        }
        Text(
            text = "搜索",
            color = ColorTitle,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp,
        )

    }
}

@Composable
private fun HistorySearchBar(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSearch: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean
) {
    val accent = Color(0xFF9BA2FF)
    val r = 88.dp
    // 88dp is larger than half the 38dp field height, and rounded corner shapes cap each radius at
    // half the smaller side, so the field is drawn as a full capsule.
    val shape = RoundedCornerShape(r)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the field all the row width that the fixed 58dp search button does not
        // take.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(38.dp)
                .clip(shape)
                .background(if (active) Color(0xFFF5F6FA) else Color.White),
            contentAlignment = Alignment.CenterStart
        )
        {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp,end=3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_history_search),
                    contentDescription = "搜索",
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(4.dp))

                // Stacks the text field and the placeholder in one box, so the hint is drawn over
                // the empty field instead of beside it.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    BasicTextField(
                        value = value,
                        onValueChange = { onValueChange(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .onFocusChanged { onFocusChange(it.isFocused) },
                        textStyle = TextStyle(color = ColorTitle, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                        singleLine = true,
                        cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
                    )
                    // The hint shows only while the text is blank. It uses 9dp padding and a 14sp
                    // font against the field's 8dp and 16sp so that it lines up with the cursor
                    // line.
                    if (value.text.isBlank()) {
                        Text(
                            text = "请输入你要搜的内容",
                            color = Color(0xFF9B99A2),
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            modifier = Modifier.padding(vertical = 9.dp)
                        )
                    }
                }

                // The clear icon appears only once there is non-blank text. onClear resets the
                // input through the view model instead of editing the value here.
                if (value.text.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .clickable { onClear() },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_close_input),
                            contentDescription = "clear",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFB0B7C3)
                        )
                    }
                }

            }
        }

        // Fixed 58×32dp button. The gradient offsets are in pixels, so the colour change runs
        // diagonally across roughly the first 100px and is clamped beyond that.
        Box(
            Modifier
                .height(32.dp)
                .width(58.dp)
                .clip(RoundedCornerShape(77.dp))
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF56D5D5),
                            Color(0xFF23B6B0)
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(100f, 100f)
                    )
                )
                .clickable { onSearch() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "搜索",
                fontSize = 14.sp,
                color = Color.White,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
        }

    }
}

@Composable
private fun SearchHistorySection(
    list: List<String>,
    onTap: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClearAll: () -> Unit
) {
    // Lays out a header row with a clear-all icon above the saved terms, which wrap as chips.
    Column(Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "历史搜索",
                color = ColorTitle,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            // Clear-all removes every saved term through the view model. The screen then reopens
            // the panel.
            Image(
                painter = painterResource(id = R.drawable.ic_history_trash),
                contentDescription = "清空历史",
                modifier = Modifier
                    .size(18.dp)
                    .clickable { onClearAll() }
            )
        }
        Spacer(Modifier.height(8.dp))
        // FlowRow wraps chips onto new lines when a row is full, with 12dp gaps both across and
        // between lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            list.forEach { term ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFFF5F6FA))
                        .border(1.dp, Color.Transparent, RoundedCornerShape(6.dp))
                        .clickable { onTap(term) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = term,
                        color = Color(0xFF515055),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }
            }

            // The empty-state text is placed inside the FlowRow, so it takes the place of the
            // chips under the header.
            if (list.isEmpty()) {
                Text(
                    text = "暂无历史记录",
                    color = ColorSub,
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
private fun HistoryList(
    list: List<HistoryViewModel.HistoryItem>,
    loading: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onClickItem: (HistoryViewModel.HistoryItem) -> Unit
) {
    // The list state is remembered here, so the scroll position survives recompositions while new
    // pages are appended.
    val state = rememberLazyListState()

    // Load the next page once the last item becomes visible
    LaunchedEffect(list.size, state.firstVisibleItemIndex, state.layoutInfo.totalItemsCount) {
        // Falls back to index 0 when nothing is visible. The total count includes the footer item,
        // so total − 1 is the footer's index and the check passes only when the footer is on
        // screen. With an empty list, total is 1 and the footer has index 0, so the first page is
        // requested at once if hasMore is true and nothing is loading.
        val lastIndex = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val total = state.layoutInfo.totalItemsCount
        // loading and hasMore are read as captured when the effect launched and are not keys, so a
        // change in them alone does not rerun this check; only a new list size, a new first
        // visible index or a new total does. Example: 10 items give total 11, and onLoadMore runs
        // once index 10 is visible.
        if (total > 0 && lastIndex >= total - 1 && !loading && hasMore) onLoadMore()
    }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        state = state,
        contentPadding = PaddingValues(top = 8.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keys come from item ids, which must be unique because lazy lists reject duplicate keys.
        // They must also differ from the footer's "footer" key.
        items(list, key = { it.id }) {
            HistoryCell(item = it, onClick = { onClickItem(it) })
        }
        // The footer is always the last item, which is what lets the load-more check above treat
        // the final index as the footer.
        item(key = "footer") {
            HistoryFooter(loading = loading, hasMore = hasMore, list = list)
        }
    }
}

@Composable
internal fun HistoryCell(item: HistoryViewModel.HistoryItem, onClick: () -> Unit) {
    val r = 12.dp
    val shape = RoundedCornerShape(r)
    // Fixed 82dp height. With 18dp of vertical padding, the text column gets 82 − 2×18 = 46dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(82.dp)
            .clip(shape)
            .clickable { onClick() },
        shape = shape,
        color = Color.White,
        shadowElevation = 0.dp
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 13.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title and subtitle shrink with ellipsis so the time and icon on
            // the right keep their width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = Color(0xFF222222),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = item.subTitle,
                    color = Color(0xFFA8ACB1),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(8.dp))
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.timeText,
                    color = Color(0xFF515055),
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.width(2.dp))
                Image(
                    painter = painterResource(R.drawable.ic_history_more),
                    contentDescription = "更多",
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

@Composable
private fun DropdownSuggestions(
    list: List<String>,
    onPick: (String) -> Unit
) {
    // Emits nothing for an empty list, so the panel shows a blank white area rather than an empty
    // column.
    if (list.isEmpty()) return
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)) {
        list.forEachIndexed { index, s ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(s) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = s,
                    color = Color(0xFF7D6AED),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Dividers go only between rows: three suggestions get two dividers, and a single
            // suggestion gets none.
            if (index != list.lastIndex) {
                Divider(
                    color = Color(0xFFF3F3F3),
                    thickness = 0.8.dp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp)
                )
            }
        }
    }
}

@Composable
private fun HistoryOverlayPanel(
    f: Dp,
    showSuggestions: Boolean,
    suggestions: List<String>,
    historyList: List<String>,
    onPick: (String) -> Unit,
    onTap: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit,
) {

    // Top padding f places the panel just below the search bar. zIndex keeps it above the list
    // drawn earlier in the parent Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = f).zIndex(1.0f)
    ) {

        // A full-size white layer behind the content. Taps on it outside the Surface close the
        // panel through onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clickable { onDismiss() }
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth(),

            color = Color.White,

            ) {
            // Chooses the content by showSuggestions alone. The suggestions list can be empty
            // while this is true, in which case nothing appears below the search bar.
            if (showSuggestions) {
                Column(modifier = Modifier.padding(vertical = 0.dp)) {
                    DropdownSuggestions(suggestions, onPick)
                }
            } else {
                Column(modifier = Modifier.padding(top = 8.dp)) {
                    SearchHistorySection(
                        list = historyList,
                        onTap = onTap,
                        onDelete = onDelete,
                        onClearAll = onClearAll
                    )
                }
            }
        }
    }
}

/** 列表底部：加载中 / 没有更多 / 暂无记录 */
@Composable
private fun HistoryFooter(loading: Boolean, hasMore: Boolean, list: List<HistoryViewModel.HistoryItem>) {
    // Order matters: loading wins over every other state, and an empty list with no more pages
    // shows the empty message instead of the end-of-list text. When more pages exist and nothing
    // is loading, the early return leaves the footer empty.
    val text = when {
        loading -> "加载中…"
        list.isEmpty() && !hasMore -> "暂无历史对话"
        !hasMore -> "没有更多了"
        else -> return
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(text, color = ColorSub, fontSize = 12.sp)
    }
}
