/*
 * Shows a full-screen region picker that either browses three columns of provinces, cities and
 * districts or lists search matches while the query is non-empty. Province and city choices live
 * in local state seeded from the initial values, and each recomposition derives the column
 * contents from the repository's loaded tree; until that tree is a Success every column is empty.
 * A choice ends in onSelect with a RegionSelectResult carrying selectionType back unchanged, while
 * 关闭 and 清空 go to onDismiss and onClear.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miteria.cargo.core.rememberKeyboardManager
import com.miteria.cargo.data.LoadableState
import com.miteria.cargo.data.Region
import com.miteria.cargo.data.RegionSearchResult
import com.miteria.cargo.data.RegionSelectResult
import com.miteria.cargo.repository.RegionRepository
import com.miteria.cargo.theme.CargoColors

/**
 * Picks one end of a route over the screen that shows it: provinces, their cities (全省 first) and
 * the city's districts (全市 first) in three columns from regions.json, or the matches of a search.
 * Regions that cargo/enabled-city did not name are greyed and answer 此区域暂未开放.
 */
@Composable
fun RegionPickerScreen(
    initialProvince: String,
    initialCity: String,
    initialDistrict: String,
    selectionType: String?,
    onSelect: (RegionSelectResult) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    val repository = remember { RegionRepository.getInstance() }
    val regionData by repository.regionData.collectAsState()
    val provinces = (regionData as? LoadableState.Success<List<Region>>)?.data.orEmpty()
    val keyboardManager = rememberKeyboardManager()
    var query by remember { mutableStateOf("") }
    var provinceName by remember { mutableStateOf(initialProvince) }
    var cityName by remember { mutableStateOf(initialCity) }
    val province = provinces.find { it.name == provinceName }
    // A synthetic 全省 entry heads the cities and copies the province's enable flag, so 全省 is
    // enabled exactly when its province is.
    val cities = province?.let { listOf(Region("全省", enable = it.enable)) + it.children }.orEmpty()
    // 全省 is excluded here, so picking it, or having no city at all, leaves the district column
    // empty.
    val city = cities.find { it.name == cityName && it.name != "全省" }
    // Likewise 全市 heads the districts and copies the city's enable flag.
    val districts = city?.let { listOf(Region("全市", enable = it.enable)) + it.children }.orEmpty()

    // The click with no indication and an empty handler takes every tap on the panel, so none
    // reach whatever is drawn beneath it.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .clickable(remember { MutableInteractionSource() }, null) {}
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("关闭", Modifier.clickable(onClick = onDismiss), color = CargoColors.COLOR_FF4B4A4E, fontSize = 14.sp)
            // Only the exact string FROM gives the departure title; null or any other value shows
            // the destination title.
            Text(
                if (selectionType == "FROM") "选择出发地" else "选择目的地",
                Modifier.weight(1f),
                color = CargoColors.COLOR_FF323232,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text("清空", Modifier.clickable(onClick = onClear), color = CargoColors.COLOR_FF23B6B0, fontSize = 14.sp)
        }
        BasicTextField(
            query,
            { query = it },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .background(CargoColors.COLOR_FFF3F5F7, RoundedCornerShape(100))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            singleLine = true,
            textStyle = TextStyle(color = CargoColors.COLOR_FF323232, fontSize = 14.sp),
            decorationBox = { inner ->
                Box {
                    if (query.isEmpty()) Text("搜索省、市、区县", color = CargoColors.COLOR_FFB2B2B5, fontSize = 14.sp)
                    inner()
                }
            }
        )
        // Any non-empty query, even a single space, replaces the columns with search results.
        if (query.isNotEmpty()) {
            // produceState relaunches its block whenever query or provinces change, cancelling the
            // previous collection; the held value is not reset, so the previous results stay on
            // screen until the new collection produces some, and the provinces key reruns the
            // search once region data loads.
            val results by produceState(emptyList<RegionSearchResult>(), query, provinces) {
                repository.searchRegions(query).collect(SearchResultsCollector(this))
            }
            LazyColumn(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    awaitPointerEventScope { hideKeyboardOnPointer(keyboardManager) }
                }
            ) {
                // A match without a city selects the whole province (全省, empty district); a match
                // with a city but no district selects the whole city (全市); only a district match
                // passes all three names.
                items(results.size) { index ->
                    SearchResultListItem(results, query, { result ->
                        onSelect(
                            RegionSelectResult(
                                result.province.name,
                                result.city?.name ?: "全省",
                                result.district?.name ?: if (result.city != null) "全市" else "",
                                selectionType
                            )
                        )
                    }, index)
                }
            }
            // Leaving the Column lambda here keeps the three browse columns from being laid out
            // under the search list.
            return@Column
        }
        Row(
            Modifier.fillMaxSize().pointerInput(Unit) {
                detectTapGestures(onPress = { hideKeyboardOnPress(keyboardManager, it) })
            }
        ) {
            RegionColumn(provinces, province, CargoColors.COLOR_FFF7FAFA, Color.White, false) {
                // Changing province clears the city, so the previous province's districts
                // disappear and nothing in the city column stays highlighted.
                provinceName = it.name
                cityName = ""
            }
            RegionColumn(cities, cities.find { it.name == cityName }, Color.White, CargoColors.COLOR_FFF7FAFA, false) {
                // 全省 completes the choice at once with an empty district; a real city only opens
                // its districts.
                if (it.name == "全省") onSelect(RegionSelectResult(provinceName, "全省", "", selectionType))
                else cityName = it.name
            }
            // A district is marked only while the initial city is the one on view, so reopening
            // shows the earlier choice, but browsing another city shows none marked.
            RegionColumn(districts, districts.find { it.name == initialDistrict && cityName == initialCity }, Color.White, Color.White, true) {
                onSelect(RegionSelectResult(provinceName, cityName, it.name, selectionType))
            }
        }
    }
}

/**
 * Draws one scrollable column taking an equal share of the row's width. Items are keyed by region
 * name, so names within one column must be unique, because lazy lists reject duplicate keys;
 * hasChecked is true only for the district column.
 */
@Composable
private fun RowScope.RegionColumn(
    regions: List<Region>,
    selected: Region?,
    background: Color,
    selectBg: Color,
    hasChecked: Boolean,
    onRegionSelected: (Region) -> Unit
) {
    LazyColumn(Modifier.weight(1f).fillMaxHeight().background(background)) {
        items(
            regions.size,
            ItemKeyAt({ (it as Region).name }, regions),
            ItemContentTypeAt({ null }, regions)
        ) { index ->
            RegionListItem(index, regions, selected, selectBg, 0.dp, onRegionSelected, Modifier, hasChecked)
        }
    }
}

/** One search match, the typed text marked in the main colour; a closed region can't be chosen. */
@Composable
fun SearchResultItem(result: RegionSearchResult, query: String, enabled: Boolean, onSearchResultClicked: () -> Unit) {
    val name = result.displayName
    // indexOf finds only the first match, and -1 shows the name plain; for example name 广东省广州市
    // with query 广州 gives start 3, split as 广东省, then 广州 marked, then 市.
    val start = name.indexOf(query)
    val base = if (enabled) CargoColors.COLOR_FF323232 else CargoColors.COLOR_FFB2B2B5
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = base)) {
                if (start < 0) append(name) else {
                    append(name.substring(0, start))
                    withStyle(SpanStyle(color = CargoColors.COLOR_FF23B6B0)) { append(query) }
                    append(name.substring(start + query.length))
                }
                // The note is appended inside the base style, so it shares the grey.
                if (!enabled) append("（暂未开放）")
            }
        },
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onSearchResultClicked).padding(16.dp),
        fontSize = 14.sp
    )
}
