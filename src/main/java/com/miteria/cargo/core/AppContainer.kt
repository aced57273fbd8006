/*
 * Holds app-wide state that screens observe as read-only StateFlows over private mutable ones:
 * filter criteria, vehicles, the cargo-list tab and a loading flag. Filter criteria are mirrored
 * to FilterPreferences: loadFilterCriteria pulls stored values in, while save and clear update
 * both memory and storage. getFilterMap turns current criteria plus the available vehicle into
 * query parameters.
 */
package com.miteria.cargo.core

import android.os.SystemClock
import com.miteria.cargo.data.FilterCriteria
import com.miteria.cargo.data.FilterPreferences
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.viewmodel.CargoListTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object AppContainer {
    private val _filterCriteria = MutableStateFlow(FilterCriteria())
    val filterCriteria: StateFlow<FilterCriteria> = _filterCriteria.asStateFlow()
    // FilterPreferences 实例
    val filterPreferences = FilterPreferences(ServiceLocator.context)
    
    // 车辆列表状态管理
    private val _vehicles = MutableStateFlow<List<Vehicle>>(emptyList())
    val vehicles: StateFlow<List<Vehicle>> = _vehicles.asStateFlow()
    
    // 我的货源Tab状态管理
    private val _cargoListTab = MutableStateFlow<CargoListTab>(CargoListTab.ALL_CARGO)
    val cargoListTab: StateFlow<CargoListTab> = _cargoListTab.asStateFlow()
    
    /**
     * 我的货源Tab
     */
    fun setCurrentCargoListTab(tab:CargoListTab){
        this._cargoListTab.value = tab
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * 更新车辆列表
     */
    fun updateVehicles(vehicleList: List<Vehicle>) {
        _vehicles.value = vehicleList
    }

    /**
     * 获取当前车辆（is_available == "1" 的第一辆车）
     */
    fun getMyVehicle(): Vehicle? {
        // Returns null for an empty list or when no vehicle has is_available equal to "1";
        // otherwise the first match in list order.
        return _vehicles.value.find { it.is_available == "1" }
    }
    
    /**
     * 从 FilterPreferences 加载筛选条件
     */
    fun loadFilterCriteria(scope: CoroutineScope) {
        scope.launch {
            // Keeps copying each stored value into _filterCriteria until the flow completes or
            // scope is cancelled; each call starts another collector.
            filterPreferences.filterCriteria.collect { criteria ->
                _filterCriteria.value = criteria
            }
        }
    }
    
    /**
     * 保存筛选条件到 FilterPreferences
     */
    fun saveFilterCriteria(criteria: FilterCriteria, scope: CoroutineScope) {
        // Memory updates before the IO write finishes, so observers see the new criteria even if
        // saving fails.
        _filterCriteria.value = criteria
        scope.launch(Dispatchers.IO) {
            filterPreferences.saveFilterCriteria(criteria)
        }
    }
    
    /**
     * 清空筛选条件
     */
    fun clearFilterCriteria(scope: CoroutineScope) {
        scope.launch {
            // Unlike save, the reset waits until the launched coroutine runs.
            _filterCriteria.value = FilterCriteria()
            filterPreferences.clearAllFilters()
        }
    }

    fun getFilterMap(): Map<String, String> {
        return filterCriteria.value.toQueryParams(getMyVehicle())
    }
    
    // 管理两次点击的时间间隔
    var clickedTime: Long = 0L
    
    fun isDoubleClicked(): Boolean {
        // Any call within 250 ms of the previous one counts, and the time is reset on every call,
        // so three quick taps give false, true, true. The first call compares against time
        // zero.
        val doubleClicked = (SystemClock.elapsedRealtime() - clickedTime) <= 250
        clickedTime = SystemClock.elapsedRealtime()
        return doubleClicked
    }
}
