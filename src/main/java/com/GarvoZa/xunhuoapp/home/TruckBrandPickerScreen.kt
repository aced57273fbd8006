/*
 * Shows a brand picker: the view model's items are indexed by the pinyin of their names, sorted,
 * grouped under A–Z sections with "#" last, and listed under sticky headers. The
 * section-to-position map built from the same groups lets the right-hand letter bar scroll the
 * list to a section. Both the list and the map read the same grouped data, so they must stay in
 * step. Tapping a row stores the brand's id as "pickedBrandId" on the previous back stack entry's
 * saved state, then pops back.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.api.home.CategoryVO
import com.github.promeg.pinyinhelper.Pinyin
import java.util.LinkedHashMap
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TruckBrandPickerScreen(nav: NavController) {
    val vm: TruckBrandPickerViewModel = viewModel()
    val ui by vm.ui.collectAsState()

    // A Unit key runs this effect when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.loadOnce() }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // 原始数据转换并分组排序
    val grouped = remember(ui.items) {
        // Each item gets a section letter and an uppercase pinyin key. The sort maps "#" to "{",
        // which comes after 'Z' in character order. Within a section, items are ordered by pinyin,
        // or by the raw name when the pinyin is blank. The sorted map uses the same "{" trick so
        // that the groups keep that order.
        ui.items.map { vo ->
            val name = (vo.catalogName ?: "").trim()
            val py = toPinyinUpper(name)
            val letter = firstLetterUpper(py, name)
            BrandIndexed(vo, letter, py)
        }
            .sortedWith(compareBy({ if (it.section == "#") "{" else it.section }, { it.pinyin.ifBlank { it.vo.catalogName ?: "" } }))
            .groupBy { it.section }
            .toSortedMap(compareBy { if (it == "#") "{" else it }) // '#' 放最后
            .toList()
    }

    // section -> lazyIndex 映射（每组=1个header + N个行）
    val sectionIndexMap = remember(grouped) {
        // The LazyColumn emits one sticky header plus one row per item for each group. A section's
        // start is therefore the running total of earlier headers and rows. For example, if A has
        // 3 brands and B has 2, then A=0, B=4 and the next section is 7.
        val map = LinkedHashMap<String, Int>()
        var idx = 0
        grouped.forEach { (section, list) ->
            map[section] = idx
            idx += 1 + list.size
        }
        map
    }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            TopBarBrandPicker(title = "选择品牌", onBack = { nav.popBackStack() })

            Box(Modifier.fillMaxSize()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // The header comes before its rows here, and that order is what
                    // sectionIndexMap assumes; changing either one breaks letter jumps.
                    grouped.forEach { (section, items) ->
                        stickyHeader { SectionHeader(section) }
                        // Rows are keyed by the brand id, or by the indexed wrapper's hash code
                        // when the id is null.
                        items(
                            count = items.size,
                            key = { i ->
                                val item = items[i]
                                item.vo.id ?: item.hashCode().toLong()
                            }
                        ) { i ->
                            val cat = items[i].vo
                            BrandRow(cat) {
                                // The result is written to the previous entry before popping, so
                                // the calling screen can read it from its own saved state handle.
                                nav.previousBackStackEntry?.savedStateHandle?.set("pickedBrandId", cat.id)
                                nav.popBackStack()
                            }
                        }
                    }
                }

                AlphaIndexBar(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 6.dp),
                    sectionIndexMap = sectionIndexMap
                ) { section ->
                    val idx = sectionIndexMap[section]
                    // animateScrollToItem suspends, so it runs in the composition-bound scope.
                    // Letters with no section give a null index and do nothing.
                    if (idx != null) scope.launch { listState.animateScrollToItem(idx) }
                }
            }
        }

        // This is drawn after the Column in the same Box, so the loading text sits on top of the
        // list.
        if (ui.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = Color(0xFF9AA1A9), fontSize = 12.sp)
            }
        }
    }
}

/** 顶部栏 */
@Composable
private fun TopBarBrandPicker(title: String, onBack: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .height(44.dp)
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
            content = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
        )
        Text(title, modifier = Modifier.align(Alignment.Center), color = Color(0xFF141E33), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 分组头 */
@Composable
private fun SectionHeader(title: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(Color(0xFFF8FAFB))
            .padding(start = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(title, color = Color(0xFF141E33), fontSize = 12.sp)
    }
}

/** 每行 */
@Composable
private fun BrandRow(vo: CategoryVO, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(57.dp)
            .background(Color.White)
            .clickable { onClick() }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = vo.catalogFileUrl,
            contentDescription = vo.catalogName ?: "",
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Text(vo.catalogName ?: "", color = Color(0xFF141E33), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 中文转拼音大写（失败降级） */
internal fun toPinyinUpper(text: String): String {
    // Blank or empty names yield "", which firstLetterUpper later files under "#".
    val t = text.trim()
    if (t.isEmpty()) return ""
    return try {
        // Names are joined with no separator and uppercased, and anything outside A–Z and 0–9 is
        // removed. For example, "Volvo 9" becomes "VOLVO9".
        Pinyin.toPinyin(t, "").uppercase().replace(Regex("[^A-Z0-9]"), "")
    } catch (_: Throwable) {
        // If conversion throws, only a Latin first letter survives, uppercased; any other first
        // character gives "".
        t.firstOrNull()?.let { c ->
            when {
                c in 'a'..'z' -> c.uppercaseChar().toString()
                c in 'A'..'Z' -> c.toString()
                else -> ""
            }
        } ?: ""
    }
}

/** 首字母（A~Z）；其余归 # */
internal fun firstLetterUpper(pinyinUpper: String, rawName: String): String {
    // The first pinyin character is preferred, then the trimmed raw name's first character, then
    // '#'. Any head outside A–Z goes to "#": pinyin "3M" gives '3', so "#". A lowercase raw-name
    // head such as 'a' also lands in "#".
    val head = pinyinUpper.firstOrNull() ?: rawName.trim().firstOrNull() ?: '#'
    return if (head in 'A'..'Z') head.toString() else "#"
}

/** 右侧 A~Z 索引条 */
@Composable
private fun AlphaIndexBar(
    modifier: Modifier = Modifier,
    sectionIndexMap: Map<String, Int>,
    onLetterClick: (String) -> Unit
) {
    // All 26 letters are always shown. The "#" section has no entry here, so it can be reached
    // only by scrolling.
    val letters = remember { ('A'..'Z').map { it.toString() } }

    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        letters.forEach { letter ->
            val enabled = sectionIndexMap.containsKey(letter)
            Text(
                text = letter,
                modifier = Modifier
                    .padding(vertical = 1.dp)
                    .width(14.dp)
                    .clickable(enabled = enabled) { onLetterClick(letter) },
                fontSize = 10.sp,
                color = if (enabled) Color(0xFF141E33) else Color(0xFFBFC4CD)
            )
        }
    }
}
