/*
 * Keeps the home screen's cargo list and its loading flags as state flows, fetching pages from
 * CargoRepository with a query built from the page number, filter address, sort type, device
 * location and global filter map. Every change of sort, filter or address, and every refresh, goes
 * through loadHomeCargoList(true), which restarts at page 1, cancels both pending requests and
 * replaces the list. loadMoreHomeData instead appends the next page. The page number, the loaded
 * flag and the two Disposable handles are shared by these paths, so a first-page load always ends
 * an unfinished load-more before it starts.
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
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 首页ViewModel，管理货源列表的加载、刷新、分页、排序和筛选地址
 */
class ViewModelHome : ViewModel() {

    /**
     * Read only in getParams, and only when sorting by distance.
     */
    private val amap = AmapService.getInstance(ServiceLocator.context)

    // 数据加载的状态标记
    private var isHomeDataLoaded = false

    // 状态管理
    private val _isLoading = MutableStateFlow(true)
    /**
     * Starts true, so init() returns early until the first load started in the constructor
     * succeeds or fails.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * True when the last page fetched held at least 20 items, meaning another page may exist.
     */
    private val _hasModeData = MutableStateFlow(false)
    val hasModeData: StateFlow<Boolean> = _hasModeData.asStateFlow()

    // 首页排序类型
    private val _homeSortType = MutableStateFlow(SortType.LATEST)
    val homeSortType: StateFlow<SortType> = _homeSortType.asStateFlow()

    // 货物列表
    private val _homeCargoList = MutableStateFlow<List<CargoItem>>(emptyList())
    val homeCargoList: StateFlow<List<CargoItem>> = _homeCargoList.asStateFlow()

    // 过滤地址
    internal val _filterHomeAddress = MutableStateFlow(Address())
    val filterHomeAddress: StateFlow<Address> = _filterHomeAddress.asStateFlow()

    // 指示器偏移
    private val _indicatorOffset = MutableStateFlow(0f)
    var indicatorOffset: StateFlow<Float> = _indicatorOffset.asStateFlow()

    // 分页相关
    private var homeCurrentPage = 1
    /**
     * Handle of the first-page request, disposed before each new first-page load and on clear.
     */
    private var disposable: Disposable? = null
    /**
     * loadMoreHomeData overwrites this without disposing the old one; its isLoadingMore guard lets
     * only one run at a time.
     */
    private var loadMoreDisposable: Disposable? = null

    // 上次应用的筛选条件，用于比较是否有变化
    private var _lastAppliedFilter: FilterCriteria = AppContainer.filterCriteria.value

    // 筛选偏好设置
    private val filterPreferences by lazy { FilterPreferences(ServiceLocator.context) }

    init {
        // 初始化时加载保存的筛选设置
        loadFilterHomeAddress()
        // A saved address that differs from the default has already started the load in the
        // collector; otherwise this loads with the current one.
        if (disposable == null) loadHomeCargoList()
    }

    /**
     * 构建请求参数：页码、地址、距离排序时的位置以及全局筛选条件
     */
    private fun getParams(): Map<String, String> {
        // 基础参数
        val basicParams = toMap("page", homeCurrentPage.toString())

        // 地址相关参数
        val addressParams = filterHomeAddress.value.toParams()

        // 合并基础参数和地址参数
        val params = basicParams.toMutableMap().apply {
            addressParams.let { putAll(it) }
        }

        // 排序位置参数处理
        if (homeSortType.value == SortType.DISTANCE) {
            // When no location is known yet, the distance sort is sent without a location
            // parameter.
            amap.getLatestLocation()?.let {
                params["CargoSearch[location]"] = "${it.latitude},${it.longitude}"
            }
        }

        // 应用过滤条件
        params.putAll(AppContainer.getFilterMap())

        // The global filter map is merged last, so any key it shares with the page or address
        // parameters takes its value.
        return params
    }

    /**
     * 观察筛选条件变化
     */
    fun observeFilterChanges(filterCriteria: FilterCriteria) {
        // Only criteria unequal to the last applied ones trigger a reload, so repeated emissions
        // of the same filter are ignored.
        if (_lastAppliedFilter != filterCriteria) {
            _lastAppliedFilter = filterCriteria
            _isLoading.value = true
            loadHomeCargoList(true)
        }
    }

    /**
     * 加载保存的筛选地址
     */
    fun loadFilterHomeAddress() {
        viewModelScope.launch {
            // This collection never completes on its own; it ends when the ViewModel is cleared.
            // A changed address replaces the current one and reloads the list.
            filterPreferences.filterHomeAddress.collect { address ->
                if (_filterHomeAddress.value == address) return@collect
                // The value must be set before loading, because getParams reads
                // filterHomeAddress.value when building the request.
                _filterHomeAddress.value = address
                _isLoading.value = true
                loadHomeCargoList(true)
            }
        }
    }

    /**
     * 保存筛选地址到本地，无变化时不触发刷新
     */
    fun saveFilterHomeAddress(address: Address) {
        // 如果地址没有变化，则不执行后续操作
        if (_filterHomeAddress.value == address) return

        // The address is set before it is saved, so when the saved value comes back through the
        // collector in loadFilterHomeAddress, its equality check skips a second reload.
        viewModelScope.launch {
            // 更新状态
            _filterHomeAddress.value = address
            // 保存到偏好设置
            filterPreferences.saveFilterHomeAddress(address)
        }

        // 刷新列表
        _isLoading.value = true
        loadHomeCargoList(true)
    }

    /**
     * 刷新数据，防止重复刷新
     */
    fun refreshData() {
        // Further calls are ignored while a pull-to-refresh runs; finishRefresh clears the flag on
        // success or failure.
        if (_isRefreshing.value) return
        _isRefreshing.value = true
        loadHomeCargoList(true)
    }

    /**
     * Home页面初始化数据加载
     */
    fun init(forceRefresh: Boolean = false) {
        // 列表为空时，首次加载或强制刷新才加载数据
        if (_homeCargoList.value.isNotEmpty()) return

        // forceRefresh only matters when the list is empty, since a non-empty list has already
        // returned above.
        if (!isHomeDataLoaded || forceRefresh) {
            if (_isLoading.value) return // 防止重复加载
            _isLoading.value = true
            loadHomeCargoList(true)
        }
    }

    /**
     * 加载货源列表
     */
    fun loadHomeCargoList(forceRefresh: Boolean = false) {
        // 避免重复加载 - 如果不是强制刷新且已加载数据，则直接返回
        if (!forceRefresh && isHomeDataLoaded && _homeCargoList.value.isNotEmpty()) return

        // 设置当前页码
        if (forceRefresh) {
            // A forced load restarts from page 1, dropping any pages appended by load-more.
            homeCurrentPage = 1
            isHomeDataLoaded = false  // 重置加载状态
        }

        // 根据不同排序类型设置不同的排序字段
        val sort = when (homeSortType.value) {
            SortType.LATEST -> "-id"            // 最新排序使用ID降序
            SortType.PRICE -> "price"           // 价格排序
            SortType.DISTANCE -> "distance"     // 距离排序
        }

        // 取消之前的请求
        disposable?.dispose()
        loadMoreDisposable?.dispose()
        // A disposed load-more request never reaches its callbacks, so its flag is cleared here
        // instead.
        finishLoadMore()

        // The first-page request is held here; a pending load-more request is cancelled above.
        disposable = CargoRepository.getCargoList(
            sort = sort,
            params = getParams()
        ).subscribe(
            { cargoList ->
                // 更新UI
                _homeCargoList.value = cargoList
                // For example, 20 items on page 1 sets this true, while 13 sets it false.
                _hasModeData.value = cargoList.size >= 20
                _isLoading.value = false
                // Also ends a pull-to-refresh, since refreshData uses this same load.
                finishRefresh()

                // 标记数据已加载
                isHomeDataLoaded = true
            },
            { error ->
                // 处理错误: a failed reload for a new sort, filter or address drops the old query's
                // list; a failed pull-to-refresh keeps it.
                if (_isLoading.value) _homeCargoList.value = emptyList()
                _isLoading.value = false
                finishRefresh()
            }
        )
    }

    /**
     * 加载更多数据
     */
    fun loadMoreHomeData() {
        // A load-more is not blocked by a first-page load that only has isLoading set, such as one
        // after a sort change.
        if (_isLoadingMore.value || _isRefreshing.value) return

        _isLoadingMore.value = true
        // The page advances before the request so getParams sends the next one; after page 1 this
        // asks for page 2.
        homeCurrentPage++  // 页码递增

        // 根据不同排序类型设置不同的排序字段
        val sort = when (homeSortType.value) {
            SortType.LATEST -> "-id"            // 最新排序使用ID降序
            SortType.PRICE -> "price"           // 价格排序
            SortType.DISTANCE -> "distance"     // 距离排序
        }

        // On failure the page number is stepped back, so a retry requests the same page again.
        loadMoreDisposable = CargoRepository.getCargoList(
            sort = sort,
            params = getParams()
        ).subscribe(
            { cargoList ->
                // 合并现有列表与新数据
                _homeCargoList.value = _homeCargoList.value + cargoList
                // Example: 20 items on page 1, then 7 on page 2, gives a list of 27 and marks no
                // more data.
                _hasModeData.value = cargoList.size >= 20
                finishLoadMore()
            },
            { error ->
                // 出错时恢复页码并结束加载
                homeCurrentPage--
                finishLoadMore()
            }
        )
    }

    /**
     * 设置首页排序类型并刷新列表
     */
    fun setHomeSortType(sortType: SortType) {
        if (homeSortType.value == sortType) return

        _homeSortType.value = sortType
        isHomeDataLoaded = false  // 重置加载状态，允许重新加载
        homeCurrentPage = 1  // 重置页码
        // Setting isLoading marks this as a new query, so if the load fails, its error handler
        // empties the old list.
        _isLoading.value = true
        loadHomeCargoList(true)
    }

    /**
     * 完成刷新操作
     */
    private fun finishRefresh() {
        _isRefreshing.value = false
    }

    /**
     * 完成加载更多操作
     */
    private fun finishLoadMore() {
        _isLoadingMore.value = false
    }

    override fun onCleared() {
        // Both requests are disposed so that no callback writes to the flows after the ViewModel
        // is cleared.
        disposable?.dispose()
        loadMoreDisposable?.dispose()
        super.onCleared()
    }

    /**
     * 更新指示器偏移量
     */
    fun setIndicatorOffset(offset: Float) {
        // Stores the offset as given, without clamping.
        _indicatorOffset.value = offset
    }
}
