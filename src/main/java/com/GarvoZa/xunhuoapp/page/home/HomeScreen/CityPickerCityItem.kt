/*
 * Draws one tappable row of a city list inside a lazy list and turns a tap into a new selection.
 * Three MutableState values hold the shared state: the selected city index, the selected district
 * index and the search-field focus flag. The row reads the city index to pick its text colour. A
 * tap writes the city and district indices, then calls closeKeyboardAndFocus. CityRow wraps the
 * class so a list item can draw a row with a single call.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

class CityPickerCityItem(
    private val cities: List<CityItem>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val selectedCityIndex: MutableState<Int>,
    private val selectedDistrictIndex: MutableState<Int>,
    private val isSearchInputFocus: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within cities; an index out of range makes this lookup throw.
        val item = cities[index]
        // Only the row whose index matches the shared city selection shows PrimaryTeal; every
        // other row shows TextSub.
        val isSelected = index == selectedCityIndex.value
        Box(
            modifier = Modifier.fillMaxWidth()
                .height(40.dp)
                .clickable(onClick = remember(keyboardController, index, focusManager) {
                    {
                        selectedCityIndex.value = index
                        // Sets the district back to the first entry, so the district index does
                        // not carry over from the previously selected city.
                        selectedDistrictIndex.value = 0
                        closeKeyboardAndFocus(keyboardController, focusManager, isSearchInputFocus)
                    }
                })
                .padding(start = 22.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = item.name,
                color = if (isSelected) PrimaryTeal else TextSub,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Builds a fresh CityPickerCityItem on each call and runs Item with the caller's LazyItemScope as
 * receiver.
 */
@Composable
internal fun LazyItemScope.CityRow(
    index: Int, cityLst: List<CityItem>, keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
    selectedCity: MutableState<Int>, selectedDistrict: MutableState<Int>, isSearchFocused: MutableState<Boolean>,
) = with(CityPickerCityItem(cityLst, keyboardController, focusManager, selectedCity, selectedDistrict, isSearchFocused)) { Item(index) }
