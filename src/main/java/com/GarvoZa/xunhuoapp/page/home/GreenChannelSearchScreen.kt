/*
 * Builds a search screen whose search bar sits above one of three bodies: history chips, plain
 * suggestions or results. The body is chosen by the mode in GreenChannelSearchViewModel's ui
 * state. State flows down from the view model's ui flow, and user actions go back up as calls to
 * setKeyword, searchOrSubmit, clickHistory and clearHistory. History is loaded once when the
 * screen enters composition, and the text field is focused shortly after. The suggestion and
 * result lists both color a name with highlighted, which marks every character that also occurs in
 * the keyword.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.GreenItemVO
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.delay

@Composable
fun GreenChannelSearchScreen(nav: NavController) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model and its state survive recomposition.
    val vm: GreenChannelSearchViewModel = viewModel()
    // Each emission of the ui flow triggers a recomposition that reads keyword, mode, history,
    // list and loading below.
    val ui by vm.ui.collectAsState()
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on Unit, this runs once per entry into composition, not on recomposition, so history
    // loads again only if the screen is re-entered.
    LaunchedEffect(Unit){
        vm.loadHistory()
    }
    LaunchedEffect(Unit){
        // Focus is requested only after a 200 ms pause, and the keyboard is shown only when a
        // controller is available; with a null controller the field is still focused.
        delay(200)
        focusRequester.requestFocus()
        keyboardController?.show()
    }
    Scaffold(
        topBar = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = 11.dp)
                    .height(22.dp)
            ) {
                IconButton(onClick = { safePopBackStack(nav) }, modifier = Modifier.align(Alignment.CenterStart), content = {
                    Image(painter = painterResource(id = R.drawable.ic_back), contentDescription = "back", modifier = Modifier.size(16.dp))
                })
                Text(
                    "搜索",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0XFF020202),
                    modifier = Modifier.align(Alignment.Center),
                    textAlign = TextAlign.Center
                )
            }
        },
        containerColor = Color.White
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).background(Color.White)
        ) {
            // Clearing sends an empty TextFieldValue through setKeyword, the same path as typing.
            // Searching drops focus before asking the view model to search or submit.
            SearchBarRow(
                value = ui.keyword,
                onValueChange = { v -> vm.setKeyword(v) },
                onClear = { vm.setKeyword(TextFieldValue("")) },
                onSearch = { focusManager.clearFocus(); vm.searchOrSubmit() },
                requester = focusRequester
            )
            // SUGGEST and RESULT render the same ui.list. Only suggestions are clickable, and only
            // results show loading and empty states.
            when (ui.mode) {
                GreenSearchMode.HISTORY -> HistoryBlock(
                    list = ui.history,
                    onItemClick = { kw -> vm.clickHistory(kw); focusManager.clearFocus() },
                    onClear = { vm.clearHistory() }
                )
                // A tapped suggestion is handed to clickHistory with its name, the same entry
                // point as a history chip.
                GreenSearchMode.SUGGEST -> SuggestPlainList(
                    s = ui.keyword.text,
                    list = ui.list,
                    onClick = { name -> vm.clickHistory(name); focusManager.clearFocus() }
                )
                GreenSearchMode.RESULT -> ResultList(ui.keyword.text, ui.list, ui.loading)
            }
        }
    }
}

@Composable
private fun SearchBarRow(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    requester: FocusRequester
) {
    // Local copy of the text, reset whenever the outer value changes
    var inner by remember(value) { mutableStateOf(value) }
    // Both remember and this effect are keyed on value, so a new value from the view model
    // replaces the local text together with its cursor and selection.
    LaunchedEffect(value) {
        inner = value
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 17.dp, end = 12.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight, not fillMaxWidth: the 搜索 button after the box keeps its width
        Box(
            Modifier.weight(1f)
                .height(38.dp)
                .clip(RoundedCornerShape(88.dp))
                .background(Color(0XFFF5F6FA))
        ) {
            Row(Modifier.fillMaxSize().padding(start = 16.dp, end = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.ic_history_search), "search", Modifier.size(20.dp), tint = Color.Black)
                // The local copy is updated before the edit is forwarded, so the field shows the
                // keystroke without waiting for the view model's state to come back.
                BasicTextField(
                    value = inner,
                    onValueChange = {
                        inner = it
                        onValueChange(it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(requester)
                        .padding(start = 8.dp),
                    textStyle = LocalTextStyle.current.copy(color = Color.Black, fontSize = 14.sp, lineHeight = 20.sp),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
                    decorationBox = { innerTextField ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn beneath innerTextField only for truly empty
                            // text. Text of only spaces hides the placeholder but, because the
                            // clear icon below checks isNotBlank, shows no clear icon either.
                            if (inner.text.isEmpty()) {
                                Text("请输入你要搜的内容", color = Color(0XFFB0B7C3), fontSize = 14.sp, lineHeight = 20.sp)
                            }
                            innerTextField()
                        }
                    }
                )
                if (inner.text.isNotBlank()) {
                    Box(
                        Modifier.padding(end = 5.dp)
                            .clickable {
                                // The local text is emptied first so the field clears at once,
                                // then onClear pushes the empty value to the view model.
                                inner = TextFieldValue("")
                                onClear()
                            },
                    ) {
                        Icon(painterResource(R.drawable.ic_close_input), "clear", Modifier.size(18.dp), tint = Color(0XFFB0B7C3))
                    }
                }
            }
        }
        // This button calls the same onSearch as the keyboard's search action. The gradient runs
        // from (0,0) to (100,100) pixels and clamps to its end color past that point.
        Box(
            Modifier.height(32.dp)
                .clip(RoundedCornerShape(77.dp))
                .background(Brush.linearGradient(listOf(Color(0XFF56D5D5), Color(0XFF23B6B0)),
                    start = Offset.Zero, end = Offset(100f, 100f)))
                .clickable { onSearch() }
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.Center
        ) { Text("搜索", color = Color.White, fontSize = 14.sp) }
    }
}

@Composable
private fun HistoryBlock(
    list: List<String>,
    onItemClick: (String) -> Unit,
    onClear: () -> Unit
) {
    // The layout is a header row with a delete action, followed by the chips.
    Column(Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 15.dp, bottom = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("历史搜索", color = Color(0XFF353535), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // onClear is called directly, with no confirmation, and applies to the whole history
            // list.
            IconButton(onClick = onClear, modifier = Modifier.size(18.dp), content = {
                Image(painterResource(R.drawable.ic_delete), contentDescription = "delete", modifier = Modifier.size(18.dp))
            })
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // All history entries go into one non-wrapping, horizontally scrollable Row in list order.
            list.forEach { item ->
                Box(
                    modifier = Modifier.padding(end = 10.dp, bottom = 10.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0XFFF5F6FA))
                        .clickable { onItemClick(item) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) { Text(item, color = Color(0XFF353535), fontSize = 13.sp) }
            }
        }
    }
}

@Composable
private fun SuggestPlainList(s: String, list: List<GreenItemVO>, onClick: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        // No key is given, so rows are identified by position, and the index parameter is unused.
        itemsIndexed(list) { _, item ->
            val name = item.name.orEmpty()
            Text(
                highlighted(name, s, Color(0XFF353535), Color(0XFF23B6B0)),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClick(name) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * z is the loading flag; rows here have no click handler.
 */
@Composable
private fun ResultList(s: String, list: List<GreenItemVO>, z: Boolean) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.fillMaxSize(),
    ){
        LazyColumn(
            Modifier.fillMaxSize()
        ) {
            itemsIndexed(list) { _, item ->
                Text(
                    highlighted(item.name.orEmpty(), s, Color(0XFF353535), Color(0XFF23B6B0), bold = true),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    fontSize = 14.sp
                )
            }
        }
        // Drawn after the list in the same Box, this text sits on top of any rows. While loading,
        // the empty message is suppressed even if the list is empty.
        if(z)
            Text("加载中…", Modifier.align(Alignment.Center), color = Color(0XFF666666))
        if (!z && list.isEmpty())
            Text("暂无数据", Modifier.align(Alignment.Center), color = Color(0XFF666666))
    }
}

/**
 * Returns origin as one span per character, coloring hits with hitColor and the rest with
 * baseColor.
 */
internal fun highlighted(
    origin: String,
    keyword: String,
    baseColor: Color,
    hitColor: Color,
    bold: Boolean = false
): AnnotatedString {
    // With empty origin or blank keyword, no per-character work is done, and the whole string
    // becomes one base-colored span, Medium when bold and Normal otherwise.
    if (origin.isEmpty() || keyword.isBlank()) {
        return buildAnnotatedString {
            val weight = if (bold) FontWeight.Medium else FontWeight.Normal
            withStyle(SpanStyle(color = baseColor, fontWeight = weight)) { append(origin) }
        }
    }
    // 以字符集合为“逐字命中”集；如需原始子串连续命中，可改用 indexOf 窗口
    val keys = keyword.toCharArray().map { it.toString() }.filter { it.isNotBlank() }.toSet()
    // Matching is by single character, case-sensitive and independent of position or order,
    // because keys holds each non-blank character of keyword. For example, origin "apple" with
    // keyword "pa" gives keys {p, a}, so a, p and p are hits while l and e keep baseColor. "Apple"
    // with the same keyword leaves A unmarked.
    return buildAnnotatedString {
        origin.forEach { ch ->
            val s = ch.toString()
            val isHit = keys.contains(s)
            val color = if (isHit) hitColor else baseColor
            // With bold set, non-hit characters get Medium and hits stay Normal; without bold,
            // every character is Normal.
            val weight = if (bold && !isHit) FontWeight.Medium else FontWeight.Normal
            withStyle(SpanStyle(color = color, fontWeight = weight)) { append(s) }
        }
    }
}

/**
 * Lays out the same back button and centered title as the screen's inline top bar, without its 11
 * dp top padding, and leaves the back action to the caller.
 */
@Composable
fun GreenTopBar(title: String, onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().statusBarsPadding().height(22.dp)) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart), content = {
            Image(painterResource(R.drawable.ic_back), contentDescription = "back", modifier = Modifier.size(16.dp))
        })
        Text(
            title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            color = Color(0XFF020202), textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}
