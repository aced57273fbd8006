/*
 * Holds the state behind a screen that lists the cargo items for one subscribed route, and loads
 * that list page by page from CargoRepository. Route, sort order, saved address filter and the
 * shared AppContainer filter all feed one request map built by getParams. A full load resets the
 * page to 1 and replaces the list; load-more appends the next page. Loading, refreshing and
 * load-more flags are StateFlows that the UI watches. A route change clears the list, and a later
 * init() call then loads the new route.
 */
package com.miteria.cargo.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.core.toMap
import com.miteria.cargo.data.Address
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.data.FilterCriteria
import com.miteria.cargo.data.FilterPreferences
import com.miteria.cargo.extensions.toParams
import com.miteria.cargo.repository.CargoRepository
import com.miteria.cargo.service.AmapService
import com.miteria.cargo.utils.LLog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ViewModelSubscriptionDetail : ViewModel() {
    companion object {
        private const val TAG = "VMSubscription"
    }

    /**
     * Used only when sorting by distance, to add the device's latest location to the request.
     */
    val amap = AmapService.getInstance(ServiceLocator.context)

    // 添加筛选变化监听标志
    private var _lastAppliedFilter: FilterCriteria? = AppContainer.filterCriteria.value

    // 加载状态
    private val _isLoading = MutableStateFlow<Boolean>(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    // 指示器偏移量
    private val _indicatorOffset = MutableStateFlow(0f)
    /**
     * A UI-only value: the loading code never reads it.
     */
    var indicatorOffset: StateFlow<Float> = _indicatorOffset.asStateFlow()

    // 添加加载更多状态
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore = _isLoadingMore.asStateFlow()

    // 添加是否还有更多数据
    private val _hasMoreData = MutableStateFlow(false)
    val hasMoreData = _hasMoreData.asStateFlow()

    // 设置指示器偏移量
    fun setIndicatorOffset(offset: Float) {
        _indicatorOffset.value = offset
    }

    /**
     * Sent as the taskid parameter. It starts empty until setSubscribedRoute sets it.
     */
    private var subscribedRouteId = ""
    private val _subscribedList = MutableStateFlow<List<CargoItem>>(emptyList())
    val subscribedList = _subscribedList.asStateFlow()

    /**
     * Full loads set this back to 1, and each load-more raises it by one.
     */
    private var currentPage = 1
    private val _subscribedRouteSortType = MutableStateFlow(SortType.LATEST)
    val subscribedRouteSortType = _subscribedRouteSortType.asStateFlow()

    // 获取地址过滤偏好
    private val filterPreferences by lazy { FilterPreferences(ServiceLocator.context) }
    internal val _filterAddress = MutableStateFlow(Address())
    val filterAddress = _filterAddress.asStateFlow()

    // 初始化
    init {
        loadFilterSubscriptionAddress()
    }

    /**
     * 监听筛选条件变化，只在值确实变化时重新加载数据
     */
    fun observeFilterChanges(filterCriteria: FilterCriteria) {
        // The first filter is taken from AppContainer when the ViewModel is built, so passing that
        // same filter first does not reload.
        if (_lastAppliedFilter != filterCriteria) {
            _lastAppliedFilter = filterCriteria
            _isLoading.value = true
            // 只有在筛选条件真正变化时才加载数据
            loadSubscriptionDetail(isInit = true)
        }
    }

    fun setSubscribedRoute(routeId: String) {
        if (subscribedRouteId!=routeId){
            // Clearing the list and the loading flags lets init() see it empty and load the new
            // route; the old route's late answer is dropped and clears nothing.
            _subscribedList.value = emptyList()
            _isLoading.value = false
            _isRefreshing.value = false
            subscribedRouteId = routeId
        }
    }

    private fun getParams(): MutableMap<String, String> {
        val sort = when(subscribedRouteSortType.value) {
            SortType.LATEST -> "-id"
            SortType.PRICE -> "price"
            SortType.DISTANCE -> "distance"
        }

        // For route "7", page 1 and LATEST, the map starts as taskid=7, page=1, sort=-id. The
        // address, location and AppContainer maps are added after that, so a later put replaces an
        // earlier value under the same key.
        return "taskid".toMap(subscribedRouteId)
            .toMap("page", currentPage.toString())
            .toMap("sort", sort)
            .apply {
            putAll(filterAddress.value.toParams())
            if (subscribedRouteSortType.value == SortType.DISTANCE) {
                // If no location is known, the request still sorts by distance but has no location
                // parameter.
                amap.getLatestLocation()?.let { location ->
                    put("CargoSearch[location]", "${location.latitude},${location.longitude}")
                }
            }
            putAll(AppContainer.getFilterMap())
        }
    }

    fun init() {
        // Loads only when the list is empty and nothing is loading, so calling this again on an
        // already filled screen does nothing.
        if (_subscribedList.value.isEmpty() && !_isLoading.value){
            // 只有在数据为空时才设置加载状态并加载数据
            _isLoading.value = true
            loadSubscriptionDetail(true)
        }
    }

    // 获取订阅详情
    fun loadSubscriptionDetail(isInit: Boolean = false) {
        // 如果不是初始化且已有数据，则不重新加载
        if (!isInit && _subscribedList.value.isNotEmpty()) {
            return
        }

        // 重置页码
        currentPage = 1
        // Captured so that a reply can be checked against the route that is current when it
        // arrives. Replies for a route that has since changed are ignored.
        val routeId = subscribedRouteId

        CargoRepository.getSubscriptionDetailList(subscribedRouteId, getParams()).subscribe({ cargoListResponse ->
            if (routeId != subscribedRouteId) return@subscribe
            // 更新全量列表
            _subscribedList.value = cargoListResponse

            // A page of 20 or more counts as full, so more may follow. With 20 items hasMoreData
            // becomes true, and with 19 it becomes false.
            _hasMoreData.value = cargoListResponse.size >= 20
            _isLoading.value = false

            finishRefresh()

            LLog.d(TAG, "成功加载订阅详情: ${subscribedRouteId}, 货源数量: ${cargoListResponse.size}")
        }, {
            // The failure is logged even when the reply belongs to an old route.
            LLog.d(TAG, "加载订阅详情失败: ${subscribedRouteId}, 错误: ${it.message}")
            if (routeId != subscribedRouteId) return@subscribe
            _isRefreshing.value = false
            _isLoading.value = false
        })
    }

    // 刷新数据
    fun refreshData() {
        // Stops a second refresh from starting while one is in progress. Both the success and
        // failure branches of the load clear the flag.
        if (_isRefreshing.value) return
        // 重置状态并重新加载
        _isRefreshing.value = true

        loadSubscriptionDetail(true)
    }
    // 加载更多数据
    fun loadMoreSubscriptionDetail() {
        // 如果正在加载更多或正在刷新，直接返回
        if (_isLoadingMore.value || _isRefreshing.value) return

        _isLoadingMore.value = true
        // With the page at 1, the first load-more asks for page 2.
        currentPage++
        val requestedPage = currentPage

        // 调用API加载更多数据
        CargoRepository.getSubscriptionDetailList(subscribedRouteId, getParams()).subscribe({
            // 添加到列表
            _subscribedList.value = _subscribedList.value + it

            // 检查是否还有更多数据
            _hasMoreData.value = it.size >= 20

            _isLoadingMore.value = false

            LLog.d(TAG, "成功加载订阅详情: ${subscribedRouteId}, 货源数量: ${it.size}")
        }, {
            LLog.d(TAG, "加载订阅详情失败: ${subscribedRouteId}, 错误: ${it.message}")
            _isLoadingMore.value = false
            // If page 2 fails and the page counter is still 2, it goes back to 1. If a full load
            // reset the counter in the meantime, it is left alone.
            if (currentPage == requestedPage) currentPage--
        })
    }

    // 结束下拉刷新
    private fun finishRefresh() {
        _isRefreshing.value = false
    }

    // 加载订阅地址
    fun loadFilterSubscriptionAddress() {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, and every address the preferences emit replaces
            // the current filter address.
            filterPreferences.filterSubscriptionAddress.collect { address ->
                _filterAddress.value = address
            }
        }
    }

    fun saveFilterSubscriptionAddress(address: Address) {
        // Saving an address equal to the current one does not reload.
        if (_filterAddress.value == address){
            return
        }
        viewModelScope.launch {
            _filterAddress.value = address
            filterPreferences.saveFilterSubscriptionAddress(address)

        }
        _isLoading.value = true
        loadSubscriptionDetail(true)
    }

    fun setSortType(sortType: SortType) {
        if (_subscribedRouteSortType.value == sortType) return
        _subscribedRouteSortType.value = sortType
        // Cleared until the new sorted first page reports whether more data exists.
        _hasMoreData.value = false
        _isLoading.value = true
        loadSubscriptionDetail(true)
    }
}
