/*
 * Shows the weight filter section for a lazy list item, reading the chosen ranges and custom
 * min/max from the shared FilterState and passing callbacks that write back into it. Range
 * selection and the custom bounds exclude each other: each callback clears the other input before
 * storing its own value, then calls updateSelectedTags so the tags follow the state.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miteria.cargo.filter.FilterState

/**
 * 重量Item
 */
internal class FilterWeightItem(
    private val filterState: FilterState
) {
    @Composable
    fun Content(item: LazyItemScope) {

        val selectedWeightRanges = filterState.selectedWeightRanges
        val minWeight = filterState.minWeight
        val maxWeight = filterState.maxWeight
        // 选择区间时清空自定义的最小/最大重量
        val onWeightSelectionChange = { newSelection: List<String> ->
            filterState.minWeight = ""
            filterState.maxWeight = ""
            filterState.selectedWeightRanges.clear()
            filterState.selectedWeightRanges.addAll(newSelection)
            filterState.updateSelectedTags()
        }
        // Only the ranges are cleared here, so the max already typed stays and a custom min/max
        // pair can be entered one field at a time.
        val onMinWeightChange = { newMin: String ->
            filterState.selectedWeightRanges.clear()
            filterState.minWeight = newMin
            filterState.updateSelectedTags()
        }
        val onMaxWeightChange = { newMax: String ->
            filterState.selectedWeightRanges.clear()
            filterState.maxWeight = newMax
            filterState.updateSelectedTags()
        }
        // The section gets enabled = false while "不限" is among the selected ranges, so a selection
        // of ["不限"] disables it and any other selection enables it.
        val showRestrictionHint = !filterState.selectedWeightRanges.contains("不限")
        WeightFilterSection(
            selectedWeightRanges = selectedWeightRanges,
            minWeight = minWeight,
            maxWeight = maxWeight,
            onWeightRangesChange = onWeightSelectionChange,
            onMinWeightChange = onMinWeightChange,
            onMaxWeightChange = onMaxWeightChange,
            enabled = showRestrictionHint
        )

        Spacer(modifier = Modifier.height(5.dp))
    }
}
