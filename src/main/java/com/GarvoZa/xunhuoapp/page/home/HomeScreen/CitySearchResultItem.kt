/*
 * Draws one row of the city search results and handles taps on it. CitySearchResultItem holds the
 * result list, the keyboard and focus handles, and the shared MutableState values for the
 * selection and search UI. SearchResultRow builds one and calls Content in its LazyItemScope for a
 * given index. A tap writes the result's province, city and district indices into the selection,
 * ends search mode and requests a scroll to that selection. The row shows a level badge, then the
 * name text and the province name, each run through highlightText with key.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 搜索结果项组件 */
internal class CitySearchResultItem(
    private val filteredSearch: List<CitySearchResult>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val selectedProvinceIndex: MutableState<Int>,
    private val selectedCityIndex: MutableState<Int>,
    private val selectedDistrictIndex: MutableState<Int>,
    private val searchQuery: MutableState<String>,
    private val isSearchInputFocus: MutableState<Boolean>,
    private val isSearchMode: MutableState<Boolean>,
    private val pendingScroll: MutableState<Triple<Int, Int, Int>?>,
    private val key: String
) {
    /**
     * Composes the row for filteredSearch[index]; index must be within that list's bounds or the
     * lookup throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = filteredSearch[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clickable {
                    // The three indices are written before pendingScroll is built from them, so
                    // the scroll target always equals this item's province, city and district
                    // indices.
                    selectedProvinceIndex.value = item.provinceIndex
                    selectedCityIndex.value = item.cityIndex
                    selectedDistrictIndex.value = item.districtIndex
                    // Clears the query, drops keyboard and focus, and leaves search mode, so the
                    // tap returns the UI to normal selection with the chosen place.
                    searchQuery.value = ""
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    isSearchInputFocus.value = false
                    isSearchMode.value = false
                    pendingScroll.value = Triple(selectedProvinceIndex.value, selectedCityIndex.value, selectedDistrictIndex.value)
                }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge shows the most specific level whose name is present and whose prefix is
            // not blank. Example: districtName is set but districtPrefix is blank, and cityName is
            // set; then cityPrefix is shown. If no level qualifies, the fixed text "省" is used.
            val prefixText = when {
                item.districtName.isNotEmpty() && item.districtPrefix.isNotBlank() -> item.districtPrefix
                item.cityName.isNotEmpty() && item.cityPrefix.isNotBlank() -> item.cityPrefix
                item.provincePrefix.isNotBlank() -> item.provincePrefix
                else -> "省"
            }
            Box(
                modifier = Modifier
                    .background(SearchBg, RoundedCornerShape(3.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                Text(
                    text = prefixText,
                    color = TextGrayLight,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.width(8.dp))

            // With a district, the city and district names are joined with no separator; otherwise
            // only cityName is shown, which may be empty for a province-level result.
            val mainText = if (item.districtName.isNotEmpty()) {
                "${item.cityName}${item.districtName}"
            } else {
                item.cityName
            }
            // The highlighted text is rebuilt only when the shown text or key changes, not on
            // every recomposition.
            val highlightedMain = remember(mainText, key) {
                highlightText(mainText, key, PrimaryTeal, TextSub)
            }
            val highlightedProvince = remember(item.provinceName, key) {
                highlightText(item.provinceName, key, PrimaryTeal, TextGrayLight)
            }
            // weight(1f) gives this inner row the width left after the badge, so both texts stay
            // on one line and end with an ellipsis when too long.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(highlightedMain, color = TextSub, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(modifier = Modifier.width(4.dp))
                Text(highlightedProvince, color = TextGrayLight, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Creates a fresh CitySearchResultItem on each call and passes trimmedQuery as its key, so
 * highlighting follows the trimmed query while the tap clears the raw searchQuery state.
 */
@Composable
internal fun LazyItemScope.SearchResultRow(
    index: Int, searchResults: List<CitySearchResult>, keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
    selectedProvince: MutableState<Int>, selectedCity: MutableState<Int>, selectedDistrict: MutableState<Int>,
    searchQuery: MutableState<String>, isSearchFocused: MutableState<Boolean>, isSearchMode: MutableState<Boolean>,
    pendingScrollTarget: MutableState<Triple<Int, Int, Int>?>, trimmedQuery: String,
) = with(CitySearchResultItem(searchResults, keyboardController, focusManager, selectedProvince, selectedCity, selectedDistrict,
    searchQuery, isSearchFocused, isSearchMode, pendingScrollTarget, trimmedQuery)) { Content(index) }
