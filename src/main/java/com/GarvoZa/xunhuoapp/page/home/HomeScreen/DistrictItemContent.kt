/*
 * Draws one row of a lazy district list: the district name at the given index plus a checked or
 * unchecked icon, both chosen by comparing that index with selectedDistrictIndex. Clicking the row
 * writes its index into that shared state and then passes the keyboard controller, focus manager
 * and search-focus state to closeKeyboardAndFocus. DistrictRow is the entry point used inside lazy
 * list items; it builds a fresh DistrictItemContent on each call and invokes it with its own scope
 * and index.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R

/** 区县列表中的单项：点击后选中该区县并收起键盘、清除焦点 */
internal class DistrictItemContent(
    private val districts: List<String>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val selectedDistrictIndex: MutableState<Int>,
    private val isSearchInputFocus: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index is the row position and must be within districts, otherwise the lookup throws.
        val district = districts[index]
        // For example, with selectedDistrictIndex at 2, only the row at index 2 shows PrimaryTeal
        // text and the checked icon.
        val selected = index == selectedDistrictIndex.value
        // Cached per keyboardController, index and focusManager, so clickable receives the same
        // lambda across recompositions until one of those changes.
        val onClick: () -> Unit = remember(keyboardController, index, focusManager) {
            {
                // Writing the shared state recomposes the rows that read it, so the old selection
                // loses its highlight and this row gains it.
                selectedDistrictIndex.value = index
                closeKeyboardAndFocus(keyboardController, focusManager, isSearchInputFocus)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clickable(onClick = onClick)
                .padding(start = 11.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all the width left beside the 16dp icon, so a long name is
            // cut to one line with an ellipsis instead of pushing the icon out.
            Text(
                text = district,
                modifier = Modifier.weight(1f),
                color = if (selected) PrimaryTeal else TextSub,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Unspecified tint keeps the drawable's own colours.
            Icon(
                painter = painterResource(
                    id = if (selected) R.drawable.ic_checked_small else R.drawable.ic_unchecked_small
                ),
                contentDescription = if (selected) "已选择" else "未选择",
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified
            )
        }
    }
}

@Composable
internal fun LazyItemScope.DistrictRow(
    index: Int, districtList: List<String>, keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
    selectedDistrict: MutableState<Int>, isSearchFocused: MutableState<Boolean>,
) = DistrictItemContent(districtList, keyboardController, focusManager, selectedDistrict, isSearchFocused)(this, index)
