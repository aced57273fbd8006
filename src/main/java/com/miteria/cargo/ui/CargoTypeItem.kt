/*
 * Renders the cargo type filter as a multi-select section over CargoConst.CARGO_TYPE_OPTIONS,
 * bound to filterState.selectedCargoTypes. A change overwrites that list and then calls
 * updateSelectedTags. A 24dp spacer follows the section.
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
 * 货物类型筛选
 */
@Composable
fun CargoTypeItem(filterState: FilterState) {
    val options = CargoConst.CARGO_TYPE_OPTIONS
    val selectedValues = filterState.selectedCargoTypes

    // 使用 remember 缓存回调
    val onSelectionChange = remember(filterState) {
        { newValues: List<String> ->
            // 替换选中值（只替换，不追加）
            filterState.selectedCargoTypes.clear()
            filterState.selectedCargoTypes.addAll(newValues)
            // Called after the list is replaced, so it works from the new cargo types.
            filterState.updateSelectedTags()
        }
    }

    FilterSection(
        title = "货物类型",
        hint = "可多选",
        options = options,
        selectedValues = selectedValues,
        onSelectionChange = onSelectionChange,
        selectionMode = SelectionMode.Multiple,
    )

    Spacer(Modifier.height(24.dp))
}
