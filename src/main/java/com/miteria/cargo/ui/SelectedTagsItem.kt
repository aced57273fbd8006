/*
 * Shows the selected tags from filterState and lets the user remove one tag or tick the current
 * vehicle. Ticking the vehicle writes its car length and car model into the length and model
 * lists. Unticking takes them out again. Either path ends with updateSelectedTags.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.filter.FilterState

/**
 * 已选标签项
 * 显示所有已选标签，支持单个移除及选择当前车辆
 */
@Composable
fun SelectedTagsItem(filterState: FilterState, vehicle: Vehicle?) {
    val selectedTags = filterState.selectedTags

    // 使用 remember 缓存回调
    val onRemoveTag = remember(filterState) {
        { tag: String -> filterState.removeTag(tag) }
    }
    // Keyed on vehicle as well, so the lambda always captures the current vehicle. When vehicle is
    // null, it does nothing and does not call updateSelectedTags.
    val onVehicleSelected = remember(vehicle, filterState) {
        { selected: Boolean ->
            if (vehicle != null) {
                if (selected) {
                    // 先清除"不限"，再加入当前车辆的车长和车型
                    filterState.selectedCarLengths.remove("不限")
                    filterState.selectedCarModels.remove("不限")
                    // Removing a value before adding it again stops a second copy from appearing.
                    // If the length is already listed once, it ends up listed once, at the end.
                    filterState.selectedCarLengths.remove(vehicle.carLength)
                    filterState.selectedCarModels.remove(vehicle.carModel)
                    filterState.selectedCarLengths.add(vehicle.carLength)
                    filterState.selectedCarModels.add(vehicle.carModel)
                } else {
                    // 取消时移除
                    filterState.selectedCarLengths.remove(vehicle.carLength)
                    filterState.selectedCarModels.remove(vehicle.carModel)
                }
                // Runs after both branches, once the length and model lists have been changed.
                filterState.updateSelectedTags()
            }
        }
    }

    SelectedTagsSection(
        selectedTags = selectedTags,
        onRemoveTag = onRemoveTag,
        vehicle = vehicle,
        onCheckedChange = onVehicleSelected,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
    )
}
