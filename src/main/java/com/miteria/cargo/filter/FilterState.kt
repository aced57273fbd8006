/*
 * Holds the filter panel's editable selections as Compose snapshot state, seeded from a
 * FilterCriteria, and derives a flat list of display tags from them. Each category is an
 * observable string list, and the custom time and weight bounds are observable strings.
 * updateSelectedTags rebuilds selectedTags from all of these. clearAll and removeTag change the
 * selections and then call it, so the tags stay in step. Direct edits to the lists do not refresh
 * selectedTags, so callers must call updateSelectedTags afterwards. toFilterCriteria copies the
 * current state back into a FilterCriteria.
 */
package com.miteria.cargo.filter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.data.FilterCriteria

/**
 * 筛选状态管理器
 * 用于管理筛选条件的UI状态
 */
class FilterState(initialCriteria: FilterCriteria) {
    // 车型筛选 - 使用SnapshotStateList实现Compose友好的集合状态
    val selectedCarTypes = mutableStateListOf<String>().apply { addAll(initialCriteria.carTypes) }
    
    // 车长筛选
    val selectedCarLengths = mutableStateListOf<String>().apply { addAll(initialCriteria.carLengths) }
    
    // 车厢类型筛选
    val selectedCarModels = mutableStateListOf<String>().apply { addAll(initialCriteria.carModels) }
    
    // 价格筛选
    val selectedPriceRanges = mutableStateListOf<String>().apply { addAll(initialCriteria.priceRanges) }
    
    // 距离筛选
    val selectedDistances = mutableStateListOf<String>().apply { addAll(initialCriteria.distances) }
    
    // 货物类型筛选
    val selectedCargoTypes = mutableStateListOf<String>().apply { addAll(initialCriteria.cargoTypes) }

    // 货源选择
    val selectedPlatforms = mutableStateListOf<String>().apply { addAll(initialCriteria.platforms) }
    
    // 载重筛选
    val selectedWeightRanges = mutableStateListOf<String>().apply { addAll(initialCriteria.weightRanges) }
    
    // 加载时间筛选
    val selectedLoadTimes = mutableStateListOf<String>().apply { addAll(initialCriteria.loadTimes) }
    
    // 自定义时间范围
    var startTime by mutableStateOf(initialCriteria.customStartTime)
    /**
     * The custom time range becomes a tag only when both startTime and this value are non-empty,
     * and removeTag clears the two together.
     */
    var endTime by mutableStateOf(initialCriteria.customEndTime)
    
    // 自定义载重范围
    var minWeight by mutableStateOf(initialCriteria.customMinWeight)
    /**
     * An empty bound is shown as 0 for the minimum or 1000 for the maximum in the custom weight
     * tag, so either bound alone is enough to produce one.
     */
    var maxWeight by mutableStateOf(initialCriteria.customMaxWeight)
    
    // 当前已选标签列表
    val selectedTags = mutableStateListOf<String>()
    
    /**
     * 更新已选择标签列表
     */
    fun updateSelectedTags() {
        // The list is rebuilt from scratch on each call. Tags therefore follow the category order
        // below, and within each option-based category they follow the CargoConst list order
        // rather than the order the user picked them. Selected values missing from those option
        // lists produce no tag.
        selectedTags.clear()
        
        // 收集车型标签 - 使用CargoConst中定义的车型选项
        val VEHICLE_USAGE_list = CargoConst.VEHICLE_USAGE_TYPES
                .filter { it != "不限" && it.isNotEmpty() }
                .filter { selectedCarTypes.contains(it) }
        selectedTags.addAll(VEHICLE_USAGE_list)
        
        // 收集货物类型 - 使用CargoConst中定义的货物类型选项
        val cargoTypeList = CargoConst.CARGO_TYPE_OPTIONS
                .filter { it != "不限" && it.isNotEmpty() }
                .filter { selectedCargoTypes.contains(it) }
        selectedTags.addAll(cargoTypeList)
        
        // 收集货源
        val cargoSourceList = CargoConst.CARGO_SOURCE_OPTIONS
                .filter { it != "不限" && it.isNotEmpty() }
                .filter { selectedPlatforms.contains(it) }
        selectedTags.addAll(cargoSourceList)
        
        // 收集车长标签 - 使用CargoConst中定义的车长选项
        val carLengthList = CargoConst.CAR_LENGTH_OPTIONS
                .filter { it != "不限" && it.isNotEmpty() }
                .filter { selectedCarLengths.contains(it.replace("米", "")) }
        // Selected lengths are stored without the 米 suffix while the options carry it, so the
        // match strips 米 and the tag keeps the suffixed option text.
        selectedTags.addAll(carLengthList)
        
        // 收集车厢标签 - 使用CargoConst中定义的车厢选项
        val carModelList = CargoConst.CAR_MODELS
                .filter { it != "不限" && it.isNotEmpty() }
                .filter { selectedCarModels.contains(it) }
        selectedTags.addAll(carModelList)
        
        // 收集载重标签 - 使用CargoConst中定义的载货量选项
        
        val weightList = CargoConst.LOAD_CAPACITY_OPTIONS
                .filter { it != "不限" && it.isNotEmpty() }
                .filter { selectedWeightRanges.contains(it) }
                .map { if (it.contains("以上")) it.replace("以上", "吨以上") else "${it}吨" }
        // Weight options are stored bare and shown with 吨. For example, an option 10以上 becomes
        // 10吨以上 and 5 becomes 5吨, and removeTag undoes this by deleting 吨.
        selectedTags.addAll(weightList)
        
        // 添加自定义载重范围（支持单独最小值/最大值）
        if (minWeight.isNotEmpty() || maxWeight.isNotEmpty()) {
            // A selected 不限 weight range suppresses the custom tag. With minWeight empty and
            // maxWeight 20, the tag reads 0-20吨.
            if (!selectedWeightRanges.contains("不限")) {
                val labelMin = if (minWeight.isEmpty()) "0" else minWeight
                val labelMax = if (maxWeight.isEmpty()) "1000" else maxWeight
                selectedTags.add("$labelMin-${labelMax}吨")
            }
        }
        
        // 收集加载时间标签
        val loadTimeList = selectedLoadTimes.filter { it != "不限" }
        // Load times are copied in selection order without checking an option list, and only 不限 is
        // dropped.
        selectedTags.addAll(loadTimeList)
        
        // 添加自定义时间范围
        if (startTime.isNotEmpty() && endTime.isNotEmpty() && !selectedLoadTimes.contains("不限")) {
            // The tag joins the two bounds with a hyphen, the same text removeTag compares
            // against.
            selectedTags.add("$startTime-$endTime")
        }
    }
    
    /**
     * 清除所有选择
     */
    fun clearAll() {
        // Every selection and custom bound is reset, and the rebuild then leaves selectedTags
        // empty.
        selectedCarTypes.clear()
        selectedCarLengths.clear()
        selectedCarModels.clear()
        selectedPriceRanges.clear()
        selectedDistances.clear()
        selectedCargoTypes.clear()
        selectedPlatforms.clear()
        selectedLoadTimes.clear()
        selectedWeightRanges.clear()
        startTime = ""
        endTime = ""
        minWeight = ""
        maxWeight = ""
        updateSelectedTags()
    }
    
    /**
     * 移除标签
     */
    fun removeTag(tag: String) {
        // 查找并移除对应的选项
        selectedCarTypes.remove(tag)
        // A tag does not record its category, so it is removed from every list, and a value
        // present in two categories leaves both. Lengths are stored without 米 and weights without
        // 吨, so those suffixes are stripped before matching.
        selectedCarLengths.remove(tag.replace("米", ""))
        selectedCarModels.remove(tag)
        selectedPriceRanges.remove(tag)
        selectedDistances.remove(tag)
        selectedCargoTypes.remove(tag)
        selectedPlatforms.remove(tag)
        selectedLoadTimes.remove(tag)
        selectedWeightRanges.remove(tag.replace("吨", ""))

        // 检查是否是自定义载重标签
        val labelMin = if (minWeight.isEmpty()) "0" else minWeight
        val labelMax = if (maxWeight.isEmpty()) "1000" else maxWeight
        // The label is rebuilt with the same 0 and 1000 defaults as updateSelectedTags, so the two
        // formulas must stay identical for a custom weight tag to be recognised.
        if (tag == "$labelMin-${labelMax}吨") {
            minWeight = ""
            maxWeight = ""
        }
        
        // 检查是否是自定义时间范围标签
        if (startTime.isNotEmpty() && endTime.isNotEmpty() && tag == "$startTime-$endTime") {
            startTime = ""
            endTime = ""
        }
        
        // 更新标签列表
        updateSelectedTags()
    }
    
    /**
     * 转换为FilterCriteria
     */
    fun toFilterCriteria(): FilterCriteria {
        // Each list is copied with toList, so the returned criteria does not change with later
        // edits to this state.
        return FilterCriteria(
            carTypes = selectedCarTypes.toList(),
            carLengths = selectedCarLengths.toList(),
            carModels = selectedCarModels.toList(),
            priceRanges = selectedPriceRanges.toList(),
            distances = selectedDistances.toList(),
            cargoTypes = selectedCargoTypes.toList(),
            platforms = selectedPlatforms.toList(),
            loadTimes = selectedLoadTimes.toList(),
            weightRanges = selectedWeightRanges.toList(),
            customStartTime = startTime,
            customEndTime = endTime,
            customMinWeight = minWeight,
            customMaxWeight = maxWeight
        )
    }
}
