/*
 * Builds the truck search screen: a search bar on top, then a body that the view model's ui.mode
 * switches between history, suggestion and result layouts, plus an ask-price dialog while
 * ui.askPriceDetail is set. Every screen event goes to TruckSearchViewModel, and what is drawn
 * comes from the single ui state it exposes. The list row, tags and price formatting are shared by
 * the history and result layouts. Both layouts route a row tap and its "询底价" button to
 * openAskPrice, but only when the row has a non-null id. The highlighted helper colours the
 * suggestion lines one character at a time.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import kotlinx.coroutines.delay
import unnamed.TruckAskPriceDialog

/**
 * 车型搜索页：顶部搜索栏；空态显示历史，联想态显示建议列表，RESULT 态显示可询底价的结果列表。
 */
@Composable
fun TruckSearchScreen(nav: NavController) {
    // Obtained from viewModel(), so the same instance and its ui state outlive recomposition of
    // this screen.
    val vm: TruckSearchViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    val focusManager = LocalFocusManager.current
    val inputFr = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so loadHistory runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.loadHistory()
    }

    // Re-runs each time ui.mode changes, and a new mode cancels any pending run. Outside RESULT it
    // waits 200 ms, then focuses the field and opens the keyboard. In RESULT nothing is requested,
    // so the keyboard stays down after a search.
    LaunchedEffect(ui.mode) {
        if (ui.mode != TruckSearchMode.RESULT) {
            delay(200)
            inputFr.requestFocus()
            keyboardController?.show()
        }
    }

    Scaffold(
        topBar = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = 11.dp)
                    .height(22.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                IconButton(
                    onClick = { nav.popBackStack() },
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_detail_back_nav),
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = Color(0xFF069AF2),
                    )
                }
                Text(
                    text = "搜索",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF020202),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        },
        containerColor = Color.White,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Clearing passes an empty TextFieldValue to setKeyword, the same path as typing.
            // Search clears focus before calling searchOrSubmit, which lets the keyboard close and
            // the LaunchedEffect above keep it closed once the mode becomes RESULT.
            SearchBarRow(
                value = ui.keyword,
                onValueChange = { vm.setKeyword(it) },
                onClear = { vm.setKeyword(TextFieldValue("")) },
                onSearch = {
                    focusManager.clearFocus()
                    vm.searchOrSubmit()
                },
                requester = inputFr,
            )
            // Shows the error under the bar in SUGGEST and RESULT only. HISTORY draws the same
            // error further down, so the message appears exactly once in each mode.
            ui.askPriceError?.takeIf { ui.mode != TruckSearchMode.HISTORY }?.let { err ->
                Text(
                    text = err,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    fontSize = 12.sp,
                    color = Color(0xFFFF4D4F),
                )
            }
            // The body is chosen only by ui.mode, and all three branches read the same ui.list.
            when (ui.mode) {
                TruckSearchMode.HISTORY -> {
                    // An empty history hides the whole block, header and trash button included.
                    if (ui.history.isNotEmpty()) {
                        HistoryBlock(
                            list = ui.history,
                            onItemClick = { vm.clickHistory(it) },
                            onClear = { vm.clearHistory() },
                        )
                    }
                    ui.askPriceError?.let {
                        Text(
                            text = it,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 10.dp),
                            color = Color(0xFFFF4D4F),
                            fontSize = 12.sp,
                        )
                    }
                    // Loading and the list exclude each other here: the spinner replaces the list
                    // rather than overlaying it.
                    if (ui.loading) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(16.dp)
                                .size(28.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    // HISTORY mode also lists ui.list below the history chips. Rows without an id
                    // do nothing when tapped.
                    if (!ui.loading) {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                        ) {
                            // LazyColumn keys must be unique within the list. The key is the
                            // position joined with the first of truckId, productCode, platform
                            // and "", so no two items get the same key.
                            itemsIndexed(ui.list, key = { index, item -> "$index:" + (item.id ?: item.productCode ?: item.platform.orEmpty()) }) { _, item ->
                                TruckListRow(
                                    vo = item,
                                    onClick = { item.id?.let(vm::openAskPrice) },
                                    onInquire = { item.id?.let(vm::openAskPrice) },
                                    modifier = Modifier.padding(vertical = 4.dp),
                                )
                            }
                        }
                    }
                }
                // A tapped suggestion sends its platform text through clickHistory, the same path
                // as a history chip.
                TruckSearchMode.SUGGEST -> {
                    SuggestPlainList(
                        q = ui.keyword.text,
                        list = ui.list,
                        onItemClick = { name ->
                            vm.clickHistory(name)
                        },
                    )
                }
                // Loading is passed down rather than hiding the list, so old rows stay visible
                // while the footer reads "加载中…".
                TruckSearchMode.RESULT -> {
                    ResultListMarketStyle(
                        list = ui.list,
                        loading = ui.loading,
                        onItemClick = { it.id?.let(vm::openAskPrice) },
                        onInquire = { it.id?.let(vm::openAskPrice) },
                    )
                }
            }
        }
    }

    // Composed after the Scaffold, so the dialog overlays every mode whenever askPriceDetail is
    // non-null. Dismissing it calls closeAskPrice, which the dialog relies on to leave.
    ui.askPriceDetail?.let { d ->
        TruckAskPriceDialog(detail = d, nav = nav, onDismiss = { vm.closeAskPrice() })
    }
}

/**
 * Draws the rounded search bar: search icon, single-line field with a placeholder, a clear button
 * while text is not blank, and a gradient "搜索" button. The IME Search key and the button both call
 * onSearch.
 */
@Composable
internal fun SearchBarRow(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    requester: FocusRequester,
) {
    // A local copy of the field value, re-created when value changes. Edits update it at once and
    // are also forwarded, so the field shows keystrokes even before the parent passes the new
    // value back.
    val text = remember(value) { mutableStateOf(value) }
    LaunchedEffect(value) { text.value = value }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 17.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(RoundedCornerShape(88.dp))
                .background(Color(0xFFF5F6FA)),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, end = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_history_search),
                    contentDescription = "search",
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF000000),
                )
                BasicTextField(
                    value = text.value,
                    onValueChange = { it ->
                        text.value = it
                        onValueChange(it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(requester)
                        .padding(start = 8.dp),
                    textStyle = LocalTextStyle.current.copy(
                        color = Color.Black,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    ),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                            // The placeholder is shown only for an empty string. inner() is drawn
                            // after it, so the cursor sits on top. Text of spaces hides the
                            // placeholder but also hides the clear button below, which checks
                            // isNotBlank.
                            if (text.value.text.isEmpty()) {
                                Text("请输入想搜的车型", color = Color(0xFFB0B7C3), fontSize = 14.sp, lineHeight = 20.sp)
                            }
                            inner()
                        }
                    },
                )
                if (text.value.text.isNotBlank()) {
                    Box(
                        Modifier
                            .padding(end = 5.dp)
                            .clickable {
                                // Resets the local copy right away so the field empties on this
                                // frame, then calls onClear to reset the caller's state too.
                                text.value = TextFieldValue("")
                                onClear()
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_close_input),
                            contentDescription = "clear",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFFB0B7C3),
                        )
                    }
                }
                // Uses the same onSearch as the IME action, so tapping it and pressing Search
                // behave alike.
                Box(
                    Modifier
                        .height(32.dp)
                        .clip(RoundedCornerShape(77.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(Color(0xFF56D5D5), Color(0xFF23B6B0)),
                                start = Offset(0f, 0f),
                                end = Offset(100f, 100f),
                            ),
                        )
                        .clickable(onClick = onSearch)
                        .padding(horizontal = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("搜索", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Shows a "历史搜索" header with a trash button that calls onClear directly, then one chip per entry
 * that passes its string to onItemClick. An empty list still draws the header.
 */
@Composable
internal fun HistoryBlock(list: List<String>, onItemClick: (String) -> Unit, onClear: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 15.dp, bottom = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("历史搜索", color = Color(0xFF353535), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClear, modifier = Modifier.size(18.dp)) {
                Icon(
                    painter = painterResource(R.drawable.ic_history_trash),
                    contentDescription = "del",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFB0B7C3),
                )
            }
        }
        // History items sit in one Row that scrolls sideways and does not wrap.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Chips follow the order of list. A duplicate string draws a second chip with the same
            // text.
            for (item in list) {
                Box(
                    Modifier
                        .padding(end = 10.dp, bottom = 10.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF5F6FA))
                        .clickable { onItemClick(item) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(item, color = Color(0xFF353535), fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Lists one tappable line per item, taken from its platform field, with the characters of q marked
 * by highlighted. A null platform gives an empty line, and tapping it passes "" to onItemClick.
 */
@Composable
internal fun SuggestPlainList(q: String, list: List<CarPriceVO>, onItemClick: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        // No key is given, so items are tracked by position only.
        itemsIndexed(list) { _, item ->
            val line = item.platform.orEmpty()
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { onItemClick(line) }
                    .padding(horizontal = 16.dp),
            ) {
                // Clips to two lines with an ellipsis, so long platform names never push the
                // divider out of place.
                Text(
                    text = highlighted(
                        origin = line,
                        keyword = q,
                        baseColor = Color(0xFF222222),
                        hitColor = Color(0xFF2C87F0),
                        bold = true,
                    ),
                    modifier = Modifier.padding(top = 14.dp, bottom = 14.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                HorizontalDivider(color = Color(0xFFF0F2F5), thickness = 1.dp)
            }
        }
    }
}

/**
 * Result list: one TruckListRow per item, followed by a footer that is always the last entry.
 */
@Composable
internal fun ResultListMarketStyle(
    list: List<CarPriceVO>,
    loading: Boolean,
    onItemClick: (CarPriceVO) -> Unit,
    onInquire: (CarPriceVO) -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Color.White)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
        ) {
            itemsIndexed(list) { _, item ->
                TruckListRow(
                    vo = item,
                    onClick = { onItemClick(item) },
                    onInquire = { onInquire(item) },
                )
            }
            item {
                ListFooterTip(
                    when {
                        loading -> "加载中…"
                        list.isEmpty() -> "暂无数据"
                        else -> "没有更多了"
                    },
                )
            }
        }
    }
}

/**
 * One result card: a 116×90 dp image on the left, and on the right a column of the same height
 * holding name, product code, tags, and the price range beside the inquiry button.
 */
@Composable
internal fun TruckListRow(
    vo: CarPriceVO,
    onClick: () -> Unit,
    onInquire: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The status arrives as a string. A missing or non-numeric value such as "x" becomes null, so
    // saleStatusText returns null and no status tag is drawn.
    val statusInt = vo.status?.toIntOrNull()
    // Remembered per row so the click source survives recomposition. Together with indication =
    // null, the whole row takes taps without a ripple.
    val iSource = remember { MutableInteractionSource() }
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .clickable(
                interactionSource = iSource,
                indication = null,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the first URL in fileUrls is shown. A null list or an empty one both give a null
        // model.
        val imgUrl = vo.fileUrls?.firstOrNull()
        AsyncImage(
            model = imgUrl,
            contentDescription = vo.platform.orEmpty(),
            modifier = Modifier
                .size(116.dp, 90.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier
                .weight(1f)
                .height(90.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = vo.platform.orEmpty(),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF141E33),
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = vo.productCode.orEmpty(),
                color = Color(0xFF84899F),
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each tag returns early on null or blank text, so the 6 dp spacing only separates
                // the tags that are actually drawn.
                TagPillEnv(vo.environmentProtectionType)
                TagPillStatus(text = saleStatusText(statusInt), status = statusInt)
                TagPillBrand(vo.brandStr)
            }
            // Takes up the spare height of the fixed 90 dp column, which pins the price row to the
            // bottom edge, level with the bottom of the image.
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Both ends go through formatPrice, e.g. "12" and "15.5" give "12-15.50万". If both
                // are missing the line reads "-----万".
                Text(
                    text = "${formatPrice(vo.minPrice)}-${formatPrice(vo.maxPrice)}万",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFFFF0100),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Its own clickable sits inside the row's clickable. A tap on the button runs only
                // onInquire, and a tap anywhere else on the row runs onClick.
                Box(
                    modifier = Modifier
                        .size(width = 64.dp, height = 26.dp)
                        .clip(RoundedCornerShape(88.dp))
                        .background(Color(0xFF23B6B0))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onInquire,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "询底价",
                        fontSize = 13.sp,
                        color = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Environmental-standard tag with teal text on a light teal fill. Null or blank text draws
 * nothing.
 */
@Composable
private fun TagPillEnv(text: String?) {
    if (text.isNullOrBlank()) return
    Box(
        Modifier
            .clip(RoundedCornerShape(2.dp))
            .background(Color(0xFFEBFEFD))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            fontSize = 10.sp,
            color = Color(0xFF3FC5BE),
            lineHeight = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Brand tag with grey text on a light grey fill. Null or blank text draws nothing.
 */
@Composable
private fun TagPillBrand(text: String?) {
    if (text.isNullOrBlank()) return
    Box(
        Modifier
            .clip(RoundedCornerShape(2.dp))
            .background(Color(0xFFF4F4F6))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            fontSize = 10.sp,
            color = Color(0xFF84899F),
            lineHeight = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Sale-status tag coloured by status code. Null or blank text draws nothing, which covers every
 * code saleStatusText does not map.
 */
@Composable
private fun TagPillStatus(text: String?, status: Int?) {
    if (text.isNullOrBlank()) return
    // Only 0 gets orange colours. 1, 2 and any other code share the teal pair used by the
    // environment tag.
    val (bg, fg) = when (status) {
        0 -> Pair(Color(0xFFFFF0DE), Color(0xFFFCA337))
        1 -> Pair(Color(0xFFEBFEFD), Color(0xFF3FC5BE))
        2 -> Pair(Color(0xFFEBFEFD), Color(0xFF3FC5BE))
        else -> Pair(Color(0xFFEBFEFD), Color(0xFF3FC5BE))
    }
    Box(
        Modifier
            .clip(RoundedCornerShape(2.dp))
            .background(bg)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            fontSize = 10.sp,
            color = fg,
            lineHeight = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Maps 2, 1 and 0 to their status labels. Every other value, null included, gives null, and
 * TagPillStatus then draws no tag.
 */
internal fun saleStatusText(status: Int?): String? = when (status) {
    2 -> "在售"
    1 -> "未售"
    0 -> "停售"
    else -> null
}

/**
 * Turns a price string into display text. Null or unparsable input gives "--". Whole numbers lose
 * the decimal point, e.g. " 12.0 " becomes "12". Other values keep two decimals, e.g. "15.5"
 * becomes "15.50".
 */
internal fun formatPrice(v: String?): String {
    if (v == null) return "--"
    val d = v.trim().toDoubleOrNull() ?: return "--"
    // Casting to Long is used only once the value is known to be whole, so no fraction is dropped.
    if (d % 1.0 == 0.0) return d.toLong().toString()
    // String.format without a Locale uses the device default, so the decimal separator follows the
    // device locale.
    return String.format("%.2f", d)
}

@Composable
internal fun ListFooterTip(text: String) {
    androidx.compose.material3.Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .padding(horizontal = 12.dp),
        color = Color(0xFF9AA1A9),
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Builds styled text for origin, giving hitColor to each character that also appears anywhere in
 * keyword. The match is per character and ignores order and position: origin "解放J6P" with keyword
 * "6p" marks only "6", because "p" and "P" differ.
 */
internal fun highlighted(
    origin: String,
    keyword: String,
    baseColor: Color,
    hitColor: Color,
    bold: Boolean = false,
): AnnotatedString {
    // With empty origin or blank keyword there is nothing to match, so the whole string gets one
    // base-coloured span.
    if (origin.isEmpty() || keyword.isBlank()) {
        return buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = baseColor,
                    fontWeight = if (bold) FontWeight.Medium else FontWeight.Normal,
                ),
            ) { append(origin) }
        }
    }
    // The keyword is split into single-character strings. Spaces and other blank characters are
    // dropped, so a space in the keyword never marks spaces in origin.
    val set = keyword.map { it.toString() }.filter { it.isNotBlank() }.toSet()
    return buildAnnotatedString {
        // Each character gets its own span. Non-matching characters are Medium when bold is set,
        // and matching ones are always Normal weight.
        for (ch in origin) {
            val cs = ch.toString()
            val hit = set.contains(cs)
            withStyle(
                SpanStyle(
                    color = if (hit) hitColor else baseColor,
                    fontWeight = if (bold && !hit) FontWeight.Medium else FontWeight.Normal,
                ),
            ) { append(cs) }
        }
    }
}
