/*
 * Keeps the state of a paged cargo list and loads its pages through CargoRepository, building each
 * query from the page number, the saved filter address, the sort type (with the current location
 * for distance sort) and the app-wide filter map. A sort, address or filter change,
 * pull-to-refresh, or a forced init restarts from page 1 and replaces the list. Load-more fetches
 * the next page and appends it. The flags _isLoading, _isRefreshing and _isLoadingMore tell the
 * error handler which kind of load failed, and they stop load-more from overlapping a reload.
 */
package com.miteria.cargo.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.core.toMap
import com.miteria.cargo.data.Address
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.data.FilterPreferences
import com.miteria.cargo.extensions.toParams
import com.miteria.cargo.repository.CargoRepository
import com.miteria.cargo.service.AmapService
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ViewModelGoods : ViewModel() {
    /**
     * Read only when sorting by distance, to put the latest known location into the query.
     */
    val amap = AmapService.getInstance(ServiceLocator.context)

    /**
     * Holds the newest request's subscription; a reload and onCleared dispose it.
     */
    private var dispose: Disposable? = null

    /**
     * Set true only after a reload succeeds. Together with a non-empty list, it turns a non-forced
     * loadGoodsCargoList into a no-op.
     */
    private var isGoodsDataLoaded = false

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Set after each page from its size: 20 items gives true and 19 gives false.
     */
    private val _hasMoreData = MutableStateFlow(true)
    val hasMoreData: StateFlow<Boolean> = _hasMoreData.asStateFlow()

    private val _goodsSortType = MutableStateFlow(SortType.LATEST)
    val goodsSortType: StateFlow<SortType> = _goodsSortType.asStateFlow()
    
    private val _goodsCargoList = MutableStateFlow<List<CargoItem>>(emptyList())
    val goodsCargoList: StateFlow<List<CargoItem>> = _goodsCargoList.asStateFlow()
    
    private val _filterAddress = MutableStateFlow(Address())
    val filterAddress: StateFlow<Address> = _filterAddress.asStateFlow()
    
    /**
     * Pages start at 1. A reload resets this to 1, and load-more increments it before its request.
     */
    private var goodsCurrentPage = 1
    
    // 记录上一次应用的筛选条件，用于检测变化
    private var _lastAppliedFilter = AppContainer.filterCriteria.value

    private val _indicatorOffset = MutableStateFlow(0f)
    var indicatorOffset: StateFlow<Float> = _indicatorOffset.asStateFlow()

    // 更新指示器偏移量
    fun setIndicatorOffset(offset: Float) {
        _indicatorOffset.value = offset
    }

    // 监听筛选条件变化，检测是否需要重新加载数据
    fun observeFilterChanges(filterCriteria: com.miteria.cargo.data.FilterCriteria) {
        // 检查筛选条件是否发生变化
        val hasChanges = _lastAppliedFilter != filterCriteria
        // Compares the criteria with equals. A call carrying the same criteria that were current
        // when this ViewModel was built does not reload.
        if (hasChanges) {
            _lastAppliedFilter = filterCriteria
            _isLoading.value = true
            loadGoodsCargoList(true)
        }
    }

    private val filterPreferences by lazy {
        FilterPreferences(ServiceLocator.context)
    }

    fun loadFilterAddress() {
        viewModelScope.launch {
            // This collect runs as long as viewModelScope lives, so each address the preferences
            // emit replaces _filterAddress.
            filterPreferences.filterAddress.collect { address ->
                _filterAddress.value = address
            }
        }
    }
    fun saveFilterAddress(address: Address) {
        if (_filterAddress.value == address) {
            return
        }
        // viewModelScope runs on Dispatchers.Main.immediate. Called from the main thread,
        // _filterAddress is therefore set before the reload below reads it in getParams.
        viewModelScope.launch {
            _filterAddress.value = address
            filterPreferences.saveFilterAddress(address)
        }
        _isLoading.value = true
        loadGoodsCargoList(true)
    }
    init {
        loadFilterAddress()
    }
    
    // 构建请求参数
    @Suppress("UNCHECKED_CAST")
    private fun getParams() = toMap(
        "page", goodsCurrentPage.toString()
    ).apply {
        // 地址筛选参数
        putAll(filterAddress.value.toParams())
        
        // 排序参数
        if (_goodsSortType.value == SortType.DISTANCE) {
            // With no known location, the distance-sorted request goes out without a location
            // parameter.
            amap.getLatestLocation()?.let {
                put("CargoSearch[location]", "${it.latitude},${it.longitude}")
            }
        }
        
        // 应用FilterCriteria中的筛选条件
        val filterMap = AppContainer.getFilterMap()
        // Put last, so its entries override any same-named keys from the address parameters.
        putAll(filterMap)
    }

    /**
     * Loads only when the list is empty, no reload is running, and data was never loaded or
     * forceRefresh is set. After a successful load with an empty result, a non-forced init does
     * not retry.
     */
    fun init(forceRefresh: Boolean = false) {
        // 检查是否需要初始化数据
        val shouldInit = _goodsCargoList.value.isEmpty() && 
                        (!isGoodsDataLoaded || forceRefresh) && 
                        !_isLoading.value
        
        if (shouldInit) {
            _isLoading.value = true
            loadGoodsCargoList(true)
        }
    }

    fun loadGoodsCargoList(forceRefresh: Boolean = false) {
        if (forceRefresh) {
            goodsCurrentPage = 1
            isGoodsDataLoaded = false
        } else if (isGoodsDataLoaded && _goodsCargoList.value.isNotEmpty()) {
            return
        }
        
        if (forceRefresh) {
            goodsCurrentPage = 1
        }
        
        val sortBy = when(_goodsSortType.value) {
            SortType.LATEST -> "-id"
            SortType.PRICE -> "price"
            SortType.DISTANCE -> "distance"
        }
        dispose?.dispose()
        // Cancelling the previous subscription also stops a pending load-more callback, so its
        // flag is cleared here.
        finishLoadMore()
        dispose = CargoRepository.getCargoList(sortBy, getParams())
            .subscribe({ list ->
                _goodsCargoList.value = list
                // A full page of 20 or more means another page may exist.
                _hasMoreData.value = list.size >= 20
                _isLoading.value = false
                isGoodsDataLoaded = true
                finishRefresh()
            }, { exp ->
                // A failed reload for a new sort, filter or address drops the old query's list, so
                // the empty view and its retry show instead; a failed pull-to-refresh keeps it.
                if (_isLoading.value) _goodsCargoList.value = emptyList()
                _isLoading.value = false
                finishRefresh()
            })
    }

    fun loadMoreGoodsData() {
        goodsCurrentPage++
        val sortBy = when(_goodsSortType.value) {
            SortType.LATEST -> "-id"
            SortType.PRICE -> "price"
            SortType.DISTANCE -> "distance"
        }

        dispose = CargoRepository.getCargoList(sortBy, getParams())
            .subscribe({ list ->
                _goodsCargoList.value = _goodsCargoList.value + list
                _hasMoreData.value = list.size >= 20
                finishLoadMore()
            }, { exp ->
                goodsCurrentPage--
                finishLoadMore()
            })
    }



    fun setGoodsSortType(sortType: SortType) {
        if (_goodsSortType.value == sortType) return
        _goodsSortType.value = sortType
        isGoodsDataLoaded = false
        goodsCurrentPage = 1
        _isLoading.value = true
        loadGoodsCargoList(true)
    }

    fun refreshData() {
        // Leaves _isLoading untouched, so a failed refresh keeps the current list.
        if (_isRefreshing.value) return
        _isRefreshing.value = true
        loadGoodsCargoList(true)
    }

    fun loadMoreData() {
        // Load-more is blocked during a refresh or reload, so pages from the old and new queries cannot mix.
        if (_isLoadingMore.value || _isRefreshing.value || _isLoading.value) return
        _isLoadingMore.value = true
        loadMoreGoodsData()
    }



    private fun finishRefresh() {
        _isRefreshing.value = false
    }

    private fun finishLoadMore() {
        _isLoadingMore.value = false
    }

    override fun onCleared() {
        // Stops a pending request so its callbacks cannot write state after the ViewModel is
        // cleared.
        dispose?.dispose()
        super.onCleared()
    }
}
