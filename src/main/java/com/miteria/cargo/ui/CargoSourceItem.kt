/*
 * Renders the cargo source filter as a multi-select section over CargoConst.CARGO_SOURCE_OPTIONS
 * and stores the choice in filterState.selectedPlatforms. Each change replaces that list and then
 * calls updateSelectedTags. A 24dp spacer follows.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.filter.FilterState

/**
 * 货源来源筛选
 */
@Composable
fun CargoSourceItem(filterState: FilterState) {
    val options = CargoConst.CARGO_SOURCE_OPTIONS
    val selectedValues = filterState.selectedPlatforms

    // 使用 remember 缓存回调
    val onSelectionChange = remember(filterState) {
        { newValues: List<String> ->
            // 替换选中值（只替换，不追加）
            filterState.selectedPlatforms.clear()
            filterState.selectedPlatforms.addAll(newValues)
            // Must follow addAll so that it runs against the replaced platform list.
            filterState.updateSelectedTags()
        }
    }

    FilterSection(
        title = "货源来源",
        hint = "可多选",
        options = options,
        selectedValues = selectedValues,
        onSelectionChange = onSelectionChange,
        selectionMode = SelectionMode.Multiple,
    )

    Spacer(Modifier.height(24.dp))
}
