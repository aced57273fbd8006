/*
 * Shows a dimmed full-screen overlay with a bottom card where the user picks a province, city and
 * district, either by browsing three linked columns or by searching a flat index read from
 * CityRegionData. Nothing is drawn until CityRegionData.initFromAssets has finished. After that,
 * currentCity is resolved to a starting (province, city, district) index triple, which seeds three
 * selection states that the rows, the search results and the buttons all write to. The reset
 * button puts that triple into pendingScrollTarget, and an effect scrolls whichever column lists
 * are registered and then clears it. The confirm button turns the indices into names, calls
 * onCitySelected and then onCitySelection, and the helpers at the end handle match highlighting,
 * province-suffix trimming and closing the keyboard and focus.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import kotlinx.coroutines.delay

// 城市选择组件色值
private val SheetCardBg = Color(0xFFFFFFFF) // 弹层卡片背景
private val HeaderRowBg = Color(0xFFF3F5F7) // 头部行背景
/**
 * These colors are internal, so other files in the module can reference them; the private colors
 * above and below can be read only within this file.
 */
internal val SearchBg = Color(0xFFF3F5F7) // 搜索框背景
internal val ProvinceSelectedBg = Color(0xFFF3F5F7) // 省列表选中背景
private val TextMain = Color(0xFF111827) // 主文字色（标题/按钮）
internal val TextSub = Color(0xFF323232) // 副文字色（搜索输入）
private val TextLabelGray = Color(0xFF000401) // 标签文字色
internal val TextGrayLight = Color(0xFFB2B2B5) // 浅一级的灰（提示/原文本）
internal val PrimaryTeal = Color(0xFF23B6B0) // 主色（选中态、主按钮）

/* 城市选择弹层：
 * - 顶部显示标题与关闭按钮，下方为搜索框。
 * - 中部三列：省 / 市 / 区县
 * - 底部两个按钮：「返回当前城市」、「添加该城市」。
 */
@Composable
fun CityPickerBottomSheet(
    visible: Boolean,
    currentCity: String,
    onCitySelected: (String) -> Unit,
    onDismiss: () -> Unit,
    onCitySelection: ((CitySelection) -> Unit)? = null,
) {
    // Returning before any remember call drops all remembered state (selection, query, focus
    // flags) while hidden, so each reopening recomputes everything from currentCity.
    if (!visible) return
    val ctx = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()
    
    // 从 assets 初始化城市数据
    val dataReady = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the sheet enters composition; dataReady flips
    // only after initFromAssets returns, and the sheet renders nothing until then.
    LaunchedEffect(Unit) {
        CityRegionData.initFromAssets(ctx)
        dataReady.value = true
    }
    // Nothing below is composed until loading completes, so initSelection is computed from the
    // loaded lists rather than from empty ones.
    if (!dataReady.value) return

    val provinces = CityRegionData.provinces
    val searchItems = CityRegionData.searchItems
    // This guard is also required by the clamp below: with an empty list lastIndex is -1, and
    // coerceIn(0, -1) throws for an empty range.
    if (provinces.isEmpty()) return

    // Resolves the trimmed currentCity in a fixed order: province name in the flat index,
    // suffix-trimmed province name in the province list, empty input, exact district name, exact
    // city name, then a scan of each province's cities; the first hit wins. For example, "广西壮族自治区"
    // trims to "广西", and if the province list holds that name the result is (thatIndex, 0, 0).
    val initSelection = remember(currentCity, provinces, searchItems) {
        val cur = currentCity.trim()
        // 搜索索引（省市区平铺），用于定位当前城市/区县
        val fromSearch =
            searchItems.indexOfFirst { item -> item.provinceName == cur }
                .takeIf { it >= 0 }
                ?.let { idx -> searchItems[idx] }
                ?.provinceIndex
        // A province-level hit leaves city and district at index 0, which confirmation treats as
        // no city or district chosen.
        if (fromSearch != null) Triple(fromSearch, 0, 0)
        else {
            val trimmedProvinceName = trimProvinceNameForPicker(cur)
            val idx = provinces.indexOfFirst { it.name == trimmedProvinceName }
            when {
            idx >= 0 -> Triple(idx, 0, 0)
            // An empty or all-blank currentCity opens on the first province.
            cur.isEmpty() -> Triple(0, 0, 0)
            else -> {
                // Districts are checked before cities, so a name used by both resolves to the
                // district's position; among duplicates, the first entry in searchItems order
                // wins.
                val districtHit = searchItems.firstOrNull { it.districtName == cur }
                if (districtHit != null) {
                    Triple(districtHit.provinceIndex, districtHit.cityIndex, districtHit.districtIndex)
                } else {
                    val cityHit = searchItems.firstOrNull { it.cityName == cur }
                    if (cityHit != null) {
                        Triple(cityHit.provinceIndex, cityHit.cityIndex, 0)
                    } else {
                        val provinceNameForMatch = trimProvinceNameForPicker(cur)
                        val provinceIdx = provinces.indexOfFirst { it.name == provinceNameForMatch }
                        if (provinceIdx >= 0) {
                            Triple(provinceIdx, 0, 0)
                        } else {
                            // 在各省的城市列表中按名称查找
                            var cityMatch: Triple<Int, Int, Int>? = null
                            // Scans provinces in list order and keeps the first city whose name
                            // matches exactly; the district index stays 0.
                            for ((pIdx, p) in provinces.withIndex()) {
                                val cIdx = p.cities.indexOfFirst { it.name == cur }
                                if (cIdx >= 0) {
                                    cityMatch = Triple(pIdx, cIdx, 0)
                                    break
                                }
                            }
                            cityMatch ?: run {
                                val provinceByName = searchItems.firstOrNull { it.provinceName == cur }
                                // When nothing matches at all, the sheet opens at the first
                                // province.
                                if (provinceByName != null) Triple(provinceByName.provinceIndex, 0, 0) else Triple(0, 0, 0)
                            }
                        }
                    }
                }
            }
            }
        }
    }

    // 选中态：省索引、市索引、区索引（为 0 表示未选或“全部”）
    val selectedProvince = remember { mutableStateOf(initSelection.first) }
    val selectedCity = remember { mutableStateOf(initSelection.second) }
    val selectedDistrict = remember { mutableStateOf(initSelection.third) }

    // 安全范围校正，避免越界
    val safeProvinceIndex = selectedProvince.value.coerceIn(0, provinces.lastIndex)
    if (safeProvinceIndex != selectedProvince.value) {
        selectedProvince.value = safeProvinceIndex
    }

    // province is captured from this composition and later read by the confirm handler when it
    // looks up the city name.
    val province = provinces[selectedProvince.value]
    val cityList = province.cities
    val city = cityList.getOrNull(selectedCity.value)
    val districtList = city?.districts ?: emptyList()

    // LazyListState：省/市/区三列列表，用于定位到目标索引
    val provinceListStateRef = remember { mutableStateOf<LazyListState?>(null) }
    val cityListStateRef = remember { mutableStateOf<LazyListState?>(null) }
    val districtListStateRef = remember { mutableStateOf<LazyListState?>(null) }
    // 待滚动目标索引（复位或选择后定位）
    val pendingScrollTarget = remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }

    // 搜索
    val searchQuery = remember { mutableStateOf("") }
    val isSearchMode = remember { mutableStateOf(false) }
    val isSearchFocused = remember { mutableStateOf(false) }
    val searchFocusRequester = remember { FocusRequester() }
    // Search counts as active while the mode flag is set (non-empty text) or the field has focus;
    // this drives the border color, swaps the body between results and columns, and selects the
    // back-key branch.
    val isSearchActive = isSearchMode.value || isSearchFocused.value

    // 返回键：搜索中先退出搜索，否则关闭弹层
    BackHandler(enabled = true) {
        if (isSearchActive) {
            closeKeyboardAndFocus(
                controller = keyboardController,
                focusManager = focusManager,
                focusState = isSearchFocused
            )
            if (searchQuery.value.isBlank()) {
                isSearchMode.value = false
            }
        } else {
            closeAllSearchState(
                controller = keyboardController,
                focusManager = focusManager,
                focusState = isSearchFocused,
                modeState = isSearchMode
            )
            onDismiss()
        }
    }

    // Keyed on the mode flag, so it reruns on every change, but only a false-to-true change
    // requests focus, after a 100 ms delay.
    LaunchedEffect(isSearchMode.value) {
        if (isSearchMode.value) {
            delay(100) // 等待 UI 切换完成
            searchFocusRequester.requestFocus()
        }
    }

    // Scrolls province, then city, then district to the target indices, skipping any column whose
    // state is not registered, and clears the target afterwards either way.
    LaunchedEffect(pendingScrollTarget.value) {
        val target = pendingScrollTarget.value ?: return@LaunchedEffect
        provinceListStateRef.value?.scrollToItem(target.first)
        cityListStateRef.value?.scrollToItem(target.second)
        districtListStateRef.value?.scrollToItem(target.third)
        pendingScrollTarget.value = null
    }
    // 搜索结果过滤
    val trimmedQuery = searchQuery.value.trim()
    // Matches by plain, case-sensitive substring against the city, district or province name of
    // every flat entry; an empty trimmed query gives no results. Because the key is the trimmed
    // query, adding trailing spaces does not re-filter.
    val searchResults = remember(trimmedQuery, searchItems) {
        if (trimmedQuery.isEmpty()) emptyList() else searchItems.filter {
            it.cityName.contains(trimmedQuery) ||
                it.districtName.contains(trimmedQuery) ||
                it.provinceName.contains(trimmedQuery)
        }
    }

    // Both clickables use their own interaction source with no indication, so no ripple is drawn.
    // The card's clickable consumes taps inside the card, so only taps on the dimmed area reach
    // the overlay's dismiss handler.
    val overlayInteraction = remember { MutableInteractionSource() }
    val sheetInteraction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = overlayInteraction,
                indication = null
            ) {
                // 点击遮罩：关闭键盘 + 清空搜索焦点 + 关闭弹层
                closeAllSearchState(
                    controller = keyboardController,
                    focusManager = focusManager,
                    focusState = isSearchFocused,
                    modeState = isSearchMode
                )
                onDismiss()
            }
    ) {
        // The card fills 80% of the overlay's height and sits at its bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f) // 弹层高度：底部卡片占屏 80%
                .align(Alignment.BottomStart)
                .clickable(
                    interactionSource = sheetInteraction,
                    indication = null
                ) {
                    // 卡片区域内点击：仅关闭键盘，避免误触遮罩
                    keyboardController?.hide()
                }
                .background(SheetCardBg, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
        ) {
            // 标题栏：关闭按钮 + 标题
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 26.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The empty 24 dp box at the end of this row offsets the 20 dp close button, so
                // the two weighted spacers keep the title close to the center.
                IconButton(
                    onClick = {
                        closeAllSearchState(
                            controller = keyboardController,
                            focusManager = focusManager,
                            focusState = isSearchFocused,
                            modeState = isSearchMode
                        )
                        onDismiss()
                    },
                    modifier = Modifier.size(20.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_city_close),
                        contentDescription = "关闭",
                        modifier = Modifier.fillMaxSize(),
                        tint = Color.Unspecified
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "选择城市",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = TextMain
                )
                Spacer(modifier = Modifier.weight(1f))
                Box(modifier = Modifier.size(24.dp))
            }

            // 搜索框
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .fillMaxWidth()
                    .height(36.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(SearchBg)
                    .border(
                        width = 0.8f.dp,
                        color = if (isSearchActive) PrimaryTeal else Color.Transparent,
                        shape = RoundedCornerShape(18.dp)
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The border is teal while search is active and transparent otherwise, so the box
                // shape stays fixed.
                Icon(
                    painter = painterResource(R.drawable.ic_history_search),
                    contentDescription = "搜索城市",
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .size(18.dp),
                    tint = Color.Black
                )
                Spacer(modifier = Modifier.width(6.dp))

                // The mode follows the raw text, so whitespace-only input keeps search mode on
                // while the trimmed query is empty, and the body shows the input prompt rather
                // than results.
                BasicTextField(
                    value = searchQuery.value,
                    onValueChange = {
                        searchQuery.value = it
                        isSearchMode.value = it.isNotEmpty()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .focusRequester(searchFocusRequester)
                        .onFocusChanged { state ->
                            isSearchFocused.value = state.hasFocus
                            // Losing focus with a blank query leaves search entirely; with text
                            // present, the results stay visible after focus moves away.
                            if (!state.hasFocus && searchQuery.value.isBlank()) {
                                isSearchMode.value = false
                                keyboardController?.hide()
                            }
                        },
                    textStyle = LocalTextStyle.current.copy(
                        color = TextSub,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
                    decorationBox = { innerTextField ->
                        if (searchQuery.value.isEmpty()) {
                            // The placeholder is drawn beneath the inner field only while the text
                            // is empty.
                            Text(
                                "搜索城市或者区县",
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                color = TextGrayLight
                            )
                        }
                        innerTextField()
                    }
                )
                // Clearing the text keeps search mode when the field still has focus, leaving the
                // prompt on screen; otherwise it leaves search and hides the keyboard.
                if (searchQuery.value.isNotEmpty()) {
                    Icon(
                        painter = painterResource(R.drawable.ic_city_scan),
                        contentDescription = "清空搜索",
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .size(18.dp)
                            .clickable {
                                searchQuery.value = ""
                                if (!isSearchFocused.value) {
                                    isSearchMode.value = false
                                    keyboardController?.hide()
                                }
                            },
                        tint = Color.Unspecified
                    )
                } else {
                    // Reserves space in place of the clear icon while the field is empty.
                    Spacer(modifier = Modifier.width(18.dp))
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The browse list states are remembered inside the else branch, so they are discarded
            // while searching and rebuilt on return, starting at the indices selected at that
            // moment.
            if (isSearchActive) {
                val searchListInteraction = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clickable(
                            interactionSource = searchListInteraction,
                            indication = null
                        ) {
                            // 点击空白区域：收起键盘并退出搜索焦点
                            closeKeyboardAndFocus(
                                controller = keyboardController,
                                focusManager = focusManager,
                                focusState = isSearchFocused
                            )
                            // As with the back key, a tap on empty space leaves search mode only
                            // when the query is blank.
                            if (searchQuery.value.isBlank()) {
                                isSearchMode.value = false
                            }
                        }
                ) {
                    // Reached with focus but no real text, including whitespace-only input.
                    if (trimmedQuery.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "请输入城市或区县进行搜索",
                                fontSize = 14.sp,
                                color = TextGrayLight
                            )
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.White)
                        ) {
                            // 搜索命中列表
                            items(searchResults.size) { index ->
                                SearchResultRow(
                                    index = index,
                                    searchResults = searchResults,
                                    keyboardController = keyboardController,
                                    focusManager = focusManager,
                                    selectedProvince = selectedProvince,
                                    selectedCity = selectedCity,
                                    selectedDistrict = selectedDistrict,
                                    searchQuery = searchQuery,
                                    isSearchFocused = isSearchFocused,
                                    isSearchMode = isSearchMode,
                                    pendingScrollTarget = pendingScrollTarget,
                                    trimmedQuery = trimmedQuery
                                )
                            }
                        }
                    }
                }
            } else {
                // initialFirstVisibleItemIndex applies only when a state is created, which is why
                // later programmatic moves go through pendingScrollTarget instead.
                val provinceListState = rememberLazyListState(initialFirstVisibleItemIndex = selectedProvince.value)
                val cityListState = rememberLazyListState(initialFirstVisibleItemIndex = selectedCity.value)
                val districtListState = rememberLazyListState(initialFirstVisibleItemIndex = selectedDistrict.value)

                // 保存列表状态引用，供滚动定位使用
                LaunchedEffect(provinceListState, cityListState, districtListState) {
                    provinceListStateRef.value = provinceListState
                    cityListStateRef.value = cityListState
                    districtListStateRef.value = districtListState
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    HorizontalDivider(
                        thickness = 0.8.dp,
                        color = Color(0xFFEFEFEF)
                    )
                    // 头部行：省/市/区 三列标题
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(43.dp)
                            .background(HeaderRowBg)
                            .padding(
                                start = 33.dp, // 头部标题与下方三列对齐的偏移
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "省",
                            modifier = Modifier.weight(1f),
                            fontSize = 16.sp,
                            color = TextLabelGray
                        )
                        Text(
                            text = "市",
                            modifier = Modifier.weight(1f),
                            fontSize = 16.sp,
                            color = TextLabelGray
                        )
                        // The escaped backslash renders as a single backslash between the two
                        // characters.
                        Text(
                            text = "区\\县",
                            modifier = Modifier.weight(1f),
                            fontSize = 16.sp,
                            color = TextLabelGray
                        )
                    }
                    HorizontalDivider(
                        thickness = 0.8.dp,
                        color = Color(0xFFEFEFEF)
                    )
                }

                // 三列内容
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalAlignment = Alignment.Top
                ) {
                    // 省列
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        state = provinceListState
                    ) {
                        // Every province row receives all three selection states and the focus
                        // flag to update.
                        items(provinces.size) { index ->
                            ProvinceRow(
                                index = index,
                                provinces = provinces,
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                                selectedProvince = selectedProvince,
                                selectedCity = selectedCity,
                                selectedDistrict = selectedDistrict,
                                isSearchFocused = isSearchFocused
                            )
                        }
                    }
                    // 市列：右侧竖线分隔
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .drawBehind {
                                // Draws a thin vertical line along the right edge of the city
                                // column, separating it from the districts.
                                drawLine(
                                    color = Color(0xFFF4F4F4),
                                    start = Offset(size.width, 0f),
                                    end = Offset(size.width, size.height),
                                    strokeWidth = 0.8.dp.toPx()
                                )
                            },
                        state = cityListState
                    ) {
                        // The city list is re-read from the current province index inside the lazy
                        // scope; city rows receive only the city and district states.
                        val cityLst = provinces[selectedProvince.value].cities
                        items(cityLst.size) { index ->
                            CityRow(
                                index = index,
                                cityLst = cityLst,
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                                selectedCity = selectedCity,
                                selectedDistrict = selectedDistrict,
                                isSearchFocused = isSearchFocused
                            )
                        }
                    }
                    // 区/县列
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        state = districtListState
                    ) {
                        // Empty when the selected city index is out of range, so the district
                        // column is then blank.
                        items(districtList.size) { index ->
                            DistrictRow(
                                index = index,
                                districtList = districtList,
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                                selectedDistrict = selectedDistrict,
                                isSearchFocused = isSearchFocused
                            )
                        }
                    }
                }
            }

            // 底部按钮区：复位到初始状态 / 添加选中的城市
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // 底部分割线
                        drawLine(
                            color = Color(0xFFF4F4F4),
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = 0.8.dp.toPx()
                        )
                    }
                    // 水平/垂直边距 16dp，并适配系统导航栏高度
                    .padding(horizontal = 16.dp, vertical = 16.dp)
                    .windowInsetsPadding(WindowInsets.navigationBars),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reset also clears the query, focus and search mode, restoring the initial selection.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clickable {
                            // 返回当前城市对应的初始省/市/区
                            selectedProvince.value = initSelection.first
                            // Restores the latest initSelection, which can differ from the triple
                            // the states were seeded with if currentCity changed while the sheet
                            // was open.
                            selectedCity.value = initSelection.second
                            selectedDistrict.value = initSelection.third
                            // The query is cleared before focus is dropped, so the onFocusChanged
                            // handler sees a blank query and also leaves search mode.
                            searchQuery.value = ""
                            closeKeyboardAndFocus(
                                controller = keyboardController,
                                focusManager = focusManager,
                                focusState = isSearchFocused
                            )
                            // Also covers the case where the field was not focused, when
                            // onFocusChanged does not fire.
                            isSearchMode.value = false
                            // 定位到初始选中位置
                            pendingScrollTarget.value = initSelection
                        },
                    shape = RoundedCornerShape(23.dp),
                    color = ProvinceSelectedBg
                ) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        Text(
                            text = "返回当前城市",
                            fontSize = 16.sp,
                            color = TextSub,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp)
                            .clickable {
                                // These are the raw selected indices; only the province index has
                                // been clamped earlier.
                                val safeProvince = selectedProvince.value
                                val safeCity = selectedCity.value
                                val safeDistrict = selectedDistrict.value
                                // Exact index-triple lookup in the flat index; its code becomes
                                // the payload code and is null when no entry matches.
                                val selectedDistrictItem = CityRegionData.searchItems.firstOrNull {
                                    it.provinceIndex == safeProvince &&
                                        it.cityIndex == safeCity &&
                                        it.districtIndex == safeDistrict
                                }
                                // Prefers the province's own flat entry at city 0 and district 0
                                // with a non-blank name, then the province list name, and
                                // otherwise an empty string.
                                val selectedProvinceItem = CityRegionData.searchItems
                                    .firstOrNull { it.provinceIndex == safeProvince && it.cityIndex == 0 && it.districtIndex == 0 && it.provinceName.isNotBlank() }
                                val provinceName = selectedProvinceItem?.provinceName
                                    ?: provinces.getOrNull(safeProvince)?.name
                                    .orEmpty()
                                // Index 0 means no city name, matching how province-level
                                // selections are seeded.
                                val cityName = if (safeCity == 0) {
                                    ""
                                } else {
                                    province.cities.getOrNull(safeCity)?.name.orEmpty()
                                }
                                // Likewise, district index 0 contributes no district name.
                                val districtName = if (safeDistrict == 0) "" else districtList.getOrNull(safeDistrict).orEmpty()

                                // A city named "市辖区" or "全部" stands for the whole province, so it
                                // is left out of the names and the simple display falls back to
                                // the province.
                                val isAllCity = cityName == "市辖区" || cityName == "全部"
                                val safeProvinceName = if (provinceName.isBlank() || provinceName == "全部") "" else provinceName
                                val safeCityName = if (cityName.isBlank() || cityName == "全部" || isAllCity) "" else cityName
                                val safeDistrictName = if (districtName.isBlank() || districtName == "全部") "" else districtName
                                // Joins the cleaned names with no separator; for example "浙江省",
                                // "杭州市" and district index 0 give "浙江省杭州市".
                                val fullAddress = listOf(safeProvinceName, safeCityName, safeDistrictName)
                                    .filter { it.isNotBlank() }
                                    .joinToString("")

                                // Chooses the short label: with a district selected, the flat
                                // entry's district name wins, then the cleaned district, city or
                                // province name, then currentCity. Otherwise it uses the province
                                // when the city index is 0 or the city is a whole-province entry,
                                // else the city name. Tracing "浙江省", "杭州市", district 0 gives
                                // "杭州市".
                                val selected = when {
                                    safeDistrict > 0 -> {
                                        when {
                                            // The not-null assertion is reached only after the
                                            // same expression was checked to be non-empty.
                                            !selectedDistrictItem?.districtName.isNullOrEmpty() -> selectedDistrictItem?.districtName!!
                                            safeDistrictName.isNotEmpty() -> safeDistrictName
                                            safeCityName.isNotEmpty() -> safeCityName
                                            safeProvinceName.isNotEmpty() -> safeProvinceName
                                            else -> currentCity
                                        }
                                    }
                                    safeCity == 0 -> provinceName.ifBlank { currentCity }
                                    isAllCity -> provinceName.ifBlank { currentCity }
                                    else -> cityName.ifBlank { currentCity }
                                }

                                // The payload carries the cleaned names; displayFull falls back to
                                // the raw province name and then to currentCity when all three
                                // parts are blank.
                                val selectionPayload = CitySelection(
                                    provinceName = safeProvinceName,
                                    cityName = safeCityName,
                                    districtName = safeDistrictName,
                                    code = selectedDistrictItem?.code,
                                    displaySimple = selected,
                                    displayFull = fullAddress.ifBlank { provinceName.ifBlank { currentCity } }
                                )

                                // Search state is closed before the callbacks. This handler never
                                // calls onDismiss, so closing the sheet after a pick is left to
                                // the caller, and onCitySelected always runs before
                                // onCitySelection.
                                closeAllSearchState(
                                    controller = keyboardController,
                                    focusManager = focusManager,
                                    focusState = isSearchFocused,
                                    modeState = isSearchMode
                                )
                                onCitySelected(selected)
                                onCitySelection?.invoke(selectionPayload)
                            },
                        shape = RoundedCornerShape(23.dp),
                        color = PrimaryTeal
                    ) {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            Text(
                                text = "添加该城市",
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center,
                                color = TextMain
                            )
                        }
                    }
                }
        }
    }
}

/**
 * Returns the text with every case-insensitive match of the trimmed query in highlightColor and
 * the rest in normalColor; a blank query returns the text with no styling.
 */
internal fun highlightText(
    text: String,
    query: String,
    highlightColor: Color,
    normalColor: Color
): AnnotatedString {
    val keyword = query.trim()
    if (keyword.isEmpty()) return AnnotatedString(text)
    // Matching runs on lowercased copies while the styles are applied to the original text.
    val lowerText = text.lowercase()
    val lowerKeyword = keyword.lowercase()
    return buildAnnotatedString {
        append(text)
        // The whole text first gets the normal color, and each match span is layered over it.
        addStyle(SpanStyle(color = normalColor), 0, text.length)
        var startIndex = 0
        while (true) {
            val index = lowerText.indexOf(lowerKeyword, startIndex)
            if (index < 0) break
            val endIndex = (index + lowerKeyword.length).coerceAtMost(text.length)
            addStyle(SpanStyle(color = highlightColor), index, endIndex)
            // Advancing past the whole match keeps the spans from overlapping; for example "Aba"
            // with query "a" matches at 0 and 2, giving spans [0,1) and [2,3).
            startIndex = index + lowerKeyword.length
        }
    }
}

// 去掉省份名称后缀，便于与省列表匹配
private fun trimProvinceNameForPicker(name: String): String {
    // Each suffix is removed at most once, in this order. The longer autonomous-region suffixes
    // come before the bare "自治区", so "广西壮族自治区" becomes "广西" instead of keeping the ethnic part,
    // and "北京市" becomes "北京".
    return name
        .removeSuffix("省")
        .removeSuffix("市")
        .removeSuffix("壮族自治区")
        .removeSuffix("回族自治区")
        .removeSuffix("维吾尔自治区")
        .removeSuffix("自治区")
        .removeSuffix("特别行政区")
}

//关闭键盘、清除焦点
internal fun closeKeyboardAndFocus(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    focusState: MutableState<Boolean>
) {
    // Hides the keyboard if a controller exists. force = true clears focus even when a component
    // has captured it, and the flag is set directly instead of waiting for onFocusChanged.
    controller?.hide()
    focusManager.clearFocus(force = true)
    focusState.value = false
}

private fun closeAllSearchState(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    focusState: MutableState<Boolean>,
    modeState: MutableState<Boolean>
) {
    // Unlike the focus-only helper, this also clears search mode; the query text is left
    // unchanged.
    closeKeyboardAndFocus(controller, focusManager, focusState)
    modeState.value = false
}
