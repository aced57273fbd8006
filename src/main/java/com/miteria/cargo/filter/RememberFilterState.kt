/*
 * Provides a FilterState that survives recomposition and follows the app-wide filter criteria flow
 * from AppContainer. The state is built once from the first collected value. A LaunchedEffect
 * keyed on the criteria then overwrites most selections whenever a new value arrives and rebuilds
 * the tags.
 */
package com.miteria.cargo.filter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.miteria.cargo.core.AppContainer

/**
 * 复用FilterState的Compose工具函数
 * 使用remember确保状态在重组时保持不变
 */
@Composable
fun rememberFilterState(): FilterState {
    // 从全局获取当前筛选条件
    val filterCriteria by AppContainer.filterCriteria.collectAsState()
    
    // 创建一个remember记住的FilterState，避免重复创建
    val filterState = remember { 
        // remember has no key, so later criteria values never recreate the state; the effect below
        // syncs them into it instead.
        FilterState(filterCriteria).apply { updateSelectedTags() }
    }
    
    // 当外部筛选条件变化时，更新filterState（加载时间与自定义时间范围保持不变）
    LaunchedEffect(filterCriteria) {
        // 先清空现有状态
        filterState.selectedCarTypes.clear()
        // The effect also runs on first composition and repeats the seeding done in remember.
        // Clearing first is needed because addAll appends and would otherwise duplicate entries.
        filterState.selectedCarLengths.clear()
        filterState.selectedCarModels.clear()
        filterState.selectedPriceRanges.clear()
        filterState.selectedDistances.clear()
        filterState.selectedCargoTypes.clear()
        filterState.selectedPlatforms.clear()
        filterState.selectedWeightRanges.clear()

        // 然后将新的筛选条件添加到状态中
        filterState.selectedCarTypes.addAll(filterCriteria.carTypes)
        filterState.selectedCarLengths.addAll(filterCriteria.carLengths)
        filterState.selectedCarModels.addAll(filterCriteria.carModels)
        filterState.selectedPriceRanges.addAll(filterCriteria.priceRanges)
        filterState.selectedDistances.addAll(filterCriteria.distances)
        filterState.selectedCargoTypes.addAll(filterCriteria.cargoTypes)
        filterState.selectedPlatforms.addAll(filterCriteria.platforms)
        filterState.selectedWeightRanges.addAll(filterCriteria.weightRanges)
        // Only the weight bounds are copied; selectedLoadTimes, startTime and endTime keep their
        // local values across criteria updates.
        filterState.minWeight = filterCriteria.customMinWeight
        filterState.maxWeight = filterCriteria.customMaxWeight

        // 更新标签列表
        filterState.updateSelectedTags()
    }
    
    return filterState
}
