/*
 * Holds the home screen's search and loading state as read-only StateFlows backed by private
 * mutable flows. On construction it requests enabled-city data from CargoRepository and passes the
 * result to the instance returned by RegionRepository.getInstance(). searchCargoList turns loading
 * on, clears any error, disposes the previous search subscription and stores a new one. The new
 * subscription's callbacks write either the results or an error message, and switch loading off.
 * onCleared disposes the last stored search so its callbacks stop firing after the model is gone.
 */
package com.miteria.cargo.viewmodel

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.miteria.cargo.core.toMap
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.repository.CargoRepository
import com.miteria.cargo.repository.RegionRepository
import com.miteria.cargo.utils.LLog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 主页视图模型类
 */
@SuppressLint("CheckResult")
class MainViewModel : ViewModel() {
    /** 区域仓库实例 */
    internal val regionRepository = RegionRepository.getInstance()

    // 是否正在加载数据
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** 初始化方法，在ViewModel初始化时加载数据 */
    init {
        // 加载城市是否启用数据
        loadCityEnable()
    }

    /** 是否已加载过搜索数据 */
    private var isSearchDataLoaded = false
    /** 搜索文本 */
    private val _searchText = MutableStateFlow("")
    val searchText: StateFlow<String> = _searchText.asStateFlow()
    /** 搜索结果 */
    private val _searchResults = MutableStateFlow<List<CargoItem>>(emptyList())
    val searchResults: StateFlow<List<CargoItem>> = _searchResults.asStateFlow()

    /**
     * Set only through setHasSearched; searchCargoList and clearSearchResults leave it unchanged.
     */
    private val _hasSearched = MutableStateFlow(false)
    val hasSearched: StateFlow<Boolean> = _hasSearched.asStateFlow()

    /** 取消当前搜索请求 */
    private var cancelSearch: (() -> Unit)? = null

    private fun loadCityEnable() {
        // 加载城市是否启用数据
        CargoRepository.loadCityEnable().subscribe(
            { enableCityItem ->
                //设置regionRepository
                viewModelScope.launch {
                    // Launched in viewModelScope, so this work is cancelled once the model is
                    // cleared.
                    regionRepository.setAvailableProvinces(enableCityItem.data)
                }
            },
            {
                // Only a fixed message is logged; the throwable is not passed on, and no error
                // state is set.
                LLog.e(
                    "loadCityEnable",
                    "error"
                )
            }
        )
    }

    fun setHasSearched(hasSearched: Boolean) {
        _hasSearched.value = hasSearched
    }

    /**
     * 设置搜索文本
     * @param text 搜索文本
     */
    fun setSearchText(text: String) {
        _searchText.value = text
    }


    /**
     *  搜索货物列表
     */
    fun searchCargoList(searchText: String) {
        _isLoading.value = true
        _errorMessage.value = null

        // Disposing the previous subscription first keeps an older, slower search from overwriting
        // newer results or the loading flag.
        cancelSearch?.invoke()
        val disposable = CargoRepository.searchCargoList(
            toMap("CargoSearch[keywords]", searchText)
        ).subscribe(
            { cargoList ->
                // 处理搜索结果
                _searchResults.value = cargoList
                _isLoading.value = false
            },
            { throwable ->
                // 处理错误
                _errorMessage.value = "搜索失败: ${throwable.message}"
                _isLoading.value = false
            }
        )
        // Stored after subscribe returns, so the next search or onCleared can dispose this one.
        cancelSearch = disposable::dispose
    }

    override fun onCleared() {
        cancelSearch?.invoke()
        cancelSearch = null
        super.onCleared()
    }

    /**
     * 清除搜索结果
     */
    fun clearSearchResults() {
        // Resets the text and the results, but leaves hasSearched, loading and error values as
        // they are.
        _searchText.value = ""
        _searchResults.value = emptyList()
        isSearchDataLoaded = false
    }

    /**
     * 清除错误信息
     */
    fun clearError() {
        _errorMessage.value = null
    }


}
