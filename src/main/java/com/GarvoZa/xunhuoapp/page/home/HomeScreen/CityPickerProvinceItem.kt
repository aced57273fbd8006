/*
 * Draws one tappable row of a province list and makes it the start of a province, city and
 * district selection chain. The selected province index sets the row's background and text colour.
 * A tap stores the new province and resets the city and district indices to 0. It then calls
 * closeKeyboardAndFocus, which also receives the search-focus state. ProvinceRow wraps the class
 * so a lazy list item can draw a row in one call, passing the same MutableState objects every row
 * shares.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CityPickerProvinceItem(
    private val provinces: List<ProvinceItem>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val selectedProvinceIndex: MutableState<Int>,
    private val selectedCityIndex: MutableState<Int>,
    private val selectedDistrictIndex: MutableState<Int>,
    private val isSearchInputFocus: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within provinces; an index out of range makes this lookup throw.
        val item = provinces[index]
        val isSelected = index == selectedProvinceIndex.value
        Box(
            modifier = Modifier.fillMaxWidth()
                .height(40.dp)
                .background(if (isSelected) ProvinceSelectedBg else Color.White)
                .clickable(onClick = remember(keyboardController, index, focusManager) {
                    {
                        selectedProvinceIndex.value = index
                        // Resets city and district to their first entries, because both indices
                        // refer to lists under the previous province.
                        selectedCityIndex.value = 0
                        selectedDistrictIndex.value = 0
                        closeKeyboardAndFocus(keyboardController, focusManager, isSearchInputFocus)
                    }
                })
                .padding(start = 33.dp),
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
 * Creates a new CityPickerProvinceItem on each call and invokes Item with the caller's
 * LazyItemScope as receiver.
 */
@Composable
internal fun LazyItemScope.ProvinceRow(
    index: Int, provinces: List<ProvinceItem>, keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
    selectedProvince: MutableState<Int>, selectedCity: MutableState<Int>, selectedDistrict: MutableState<Int>, isSearchFocused: MutableState<Boolean>,
) = with(CityPickerProvinceItem(provinces, keyboardController, focusManager, selectedProvince, selectedCity, selectedDistrict, isSearchFocused)) { Item(index) }
