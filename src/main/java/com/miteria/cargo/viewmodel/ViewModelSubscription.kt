/*
 * Holds the subscription screen's state as StateFlows: the list of subscribed routes, loading and
 * refreshing flags, and a scratch route being added or edited. On construction it forces a list
 * load; a successful load fetches each route's detail list and starts a one-minute timer that
 * keeps re-fetching those details. Create, update and delete calls go through CargoRepository and
 * then patch the in-memory list instead of reloading it, and each detail result is written back
 * into its route by matching id. The refresh flag is set by refreshData and cleared by both
 * callbacks of the list load.
 */
package com.miteria.cargo.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miteria.cargo.core.toMap
import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.repository.CargoRepository
import com.miteria.cargo.utils.LLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ViewModelSubscription : ViewModel() {

    companion object {
        private const val TAG = "VMSubscription"
    }

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 刷新状态
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // 订阅路线列表
    private val _subscribedRoutes = MutableStateFlow<List<SubscribedRoute>>(emptyList())
    val subscribedRoutes: StateFlow<List<SubscribedRoute>> = _subscribedRoutes.asStateFlow()

    // 临时订阅线路信息，用于添加新订阅或编辑订阅
    private val _tmpSubscribedRoute = MutableStateFlow(createTemporarySubscribedRoute())
    val tmpSubscribedRoute: StateFlow<SubscribedRoute> = _tmpSubscribedRoute.asStateFlow()

    // 订阅详情定时刷新协程
    private var refreshJob: Job? = null
    /**
     * Loop condition for the timer coroutine, cleared by stopSubscriptionDetailsRefresh alongside
     * cancelling the job.
     */
    private var isRefreshJobRunning = false

    // 是否已经加载过订阅路线列表
    private var isSubscribedRoutesLoaded = false

    //startSubscriptionDetailsRefresh可以设置定时刷新，初始化函数时初次加载。
    init {
        loadSubscribedRoutes(true)
    }

    // 加载订阅线路信息到临时线路信息
    fun loadSubscribedRouteToTmp(subscriptionId: String) {
        // "tmpId" is the marker for a new subscription: it resets the scratch route to blank
        // fields instead of looking one up.
        if (subscriptionId == "tmpId") {
            _tmpSubscribedRoute.value = createTemporarySubscribedRoute()
            return
        }

        // If no loaded route has this id, the scratch route keeps whatever it held before.
        val subscription = _subscribedRoutes.value.find { it.id == subscriptionId }
        if (subscription != null) {
            _tmpSubscribedRoute.value = subscription
        }
    }

    // 更新临时订阅线路信息
    fun updateTmpSubscribedRoute(updatedRoute: SubscribedRoute) {
        _tmpSubscribedRoute.value = updatedRoute
    }

    // 创建临时订阅线路
    fun createTemporarySubscribedRoute(): SubscribedRoute {
        return SubscribedRoute(
            id = "",
            fromCity = "",
            toCity = "",
            cargoTypes = "",
            goodsPriceType = "",
            goodsPrice = "",
            carLens = "",
            notificationTypes = "",
        )
    }

    // 删除订阅
    fun deleteSubscription(route: SubscribedRoute, onResult: (Boolean) -> Unit) {
        CargoRepository.deleteSubscription(route.id).subscribe(
            { isSuccess ->
                if (isSuccess) {
                    // remove drops the first element equal to route, so the passed object must
                    // still match an entry in the current list for anything to disappear.
                    val updatedList = _subscribedRoutes.value.toMutableList().apply {
                        remove(route)
                    }
                    _subscribedRoutes.value = updatedList
                    _isLoading.value = false
                    onResult(true)
                } else {
                    onResult(false)
                }
            }, { _ ->
                onResult(false)
            }
        )
    }

    // 创建或更新订阅
    private fun createOrUpdateSubscription(route: SubscribedRoute, result: (Any) -> Unit) {
        // Cleared again by the caller's callback, since this method only forwards the repository
        // result.
        _isLoading.value = true

        var goodsPriceValue: String
        var goodsPricePerKmValue: String
        // Only one of price and price_per_km is ever filled: "单价" (per unit) with goodsPrice "5"
        // sends price "" and price_per_km "5"; "总价" (total) does the reverse, and any other type
        // sends both empty.
        if (route.goodsPriceType == "单价") {
            goodsPriceValue = ""
            goodsPricePerKmValue = route.goodsPrice
        } else if (route.goodsPriceType == "总价") {
            goodsPriceValue = route.goodsPrice
            goodsPricePerKmValue = ""
        } else { //不限制的情况
            goodsPriceValue = ""
            goodsPricePerKmValue = ""
        }

        // Drops the "不限" (no limit) option and strips unit suffixes, e.g. "4.2米,6.8m,不限" becomes
        // "4.2,6.8".
        val carLengthList = route.carLens.split(",").filter { it != "不限" }
        val carLengthsString = carLengthList.joinToString(",") {
            it.replace("米", "").replace("m", "").trim()
        }

        val transportType = route.carModels.split(",").filter { it != "不限" }
        val transportTypeString = transportType.joinToString(",") {
            it
        }

        // Empty pieces are filtered here too, so a blank cargoTypes yields "" rather than a stray
        // entry; this string is sent as transport_type.
        val cargoTypeList = route.cargoTypes.split(",").filter { it != "不限" && it.isNotEmpty() }
        val cargoTypeString = cargoTypeList.joinToString(",")

        val params = toMap("from_province", route.fromProvince)
            .toMap("from_city", route.fromCity)
            .toMap("from_district", route.fromDistrict)
            .toMap("to_province", route.toProvince)
            .toMap("to_city", route.toCity)
            .toMap("to_district", route.toDistrict)
            .toMap("transport_type", cargoTypeString)
            .toMap("price", goodsPriceValue)
            .toMap("price_per_km", goodsPricePerKmValue)
            .toMap("notification_type", route.notificationTypes)
            .toMap("car_length", carLengthsString)
            .toMap("car_model", transportTypeString)

        // A non-blank id adds taskid, which marks the request as an edit of that task; a blank id
        // from createTemporarySubscribedRoute sends none.
        if (route.id.isNotBlank()) {
            params["taskid"] = route.id
        }

        // Both the success value and the error are passed to result as Any, and the callers tell
        // them apart by type.
        CargoRepository.crateSubscription(params).subscribe(
            { result(it) },
            { result(it) }
        )
    }

    // 更新订阅
    fun updateSubscription(route: SubscribedRoute, onResult: (Boolean, String) -> Unit) {
        createOrUpdateSubscription(route) { response ->
            when (response) {
                is SubscribedRoute -> {
                    // 更新成功，更新本地数据
                    val updatedRoute =
                        _subscribedRoutes.value.toMutableList().map { if (it.id == response.id) response else it }
                    _subscribedRoutes.value = updatedRoute
                    _isLoading.value = false
                    onResult(true, "")
                    loadSubscriptionDetail(response)
                }

                is Throwable -> {
                    _isLoading.value = false
                    onResult(false, response.message ?: "")
                }

                else -> {
                    _isLoading.value = false
                    onResult(false, "")
                }
            }
        }
    }

    // 创建订阅
    fun createSubscription(route: SubscribedRoute, onResult: (Boolean, String) -> Unit) {
        createOrUpdateSubscription(route) { response ->
            when (response) {
                is SubscribedRoute -> {
                    // 创建成功，添加到本地
                    val updatedRoute = _subscribedRoutes.value.toMutableList().apply {
                        // A new subscription goes to the top of the list, then its detail list is
                        // fetched separately.
                        add(0, response)
                    }
                    _subscribedRoutes.value = updatedRoute
                    _isLoading.value = false
                    onResult(true, "")
                    loadSubscriptionDetail(response)
                }

                is Throwable -> {
                    _isLoading.value = false
                    onResult(false, response.message ?: "")
                }

                else -> {
                    _isLoading.value = false
                    onResult(false, "")
                }
            }
        }
    }

    // 当点击订阅选项卡时调用此方法
    fun tabClicked() {
        // init already forces a load, so this only does work when no load has succeeded yet.
        if (!isSubscribedRoutesLoaded) {
            loadSubscribedRoutes(false)
        }
    }

    // 加载订阅线路列表
    fun loadSubscribedRoutes(forceRefresh: Boolean = false) {
        // 如果已经加载过且不是强制刷新，则直接返回
        if (isSubscribedRoutesLoaded && !forceRefresh &&
            _subscribedRoutes.value.isNotEmpty()
        ) {
            return
        }

        _isLoading.value = true

        CargoRepository.getSubscriptionList().subscribe(
            { routes ->
                _subscribedRoutes.value = routes
                _isLoading.value = false
                finishRefresh() //刚进页面也是在刷新。

                // 加载每个订阅的详情
                loadAllSubscriptionDetails(routes)

                // 如果是第一次加载或者强制刷新，启动定时刷新
                if (!isSubscribedRoutesLoaded || forceRefresh) {
                    startSubscriptionDetailsRefresh()
                }

                isSubscribedRoutesLoaded = true
            },
            { _ ->
                _isLoading.value = false
                finishRefresh()
            }
        )
    }

    // 加载单个订阅详情
    fun loadSubscriptionDetail(route: SubscribedRoute) {
        // One request per route; results arrive independently and each rewrites the whole list.
        CargoRepository.getSubscriptionDetailList(route.id).subscribe(
            { items ->
                // 创建一个新的列表来存储更新后的订阅
                val updatedRoutes = _subscribedRoutes.value.toMutableList()
                // 更新当前路线的cargoItems
                val index = updatedRoutes.indexOfFirst { it.id == route.id }
                // The route may have been deleted or the list replaced meanwhile, and then the
                // fetched items are dropped.
                if (index != -1) {
                    // copy keeps the route's other fields and only swaps in the new detail items.
                    updatedRoutes[index] = updatedRoutes[index].copy(
                        subscribedList = items
                    )
                    _subscribedRoutes.value = updatedRoutes
                }

                LLog.d(TAG, "成功加载订阅详情: ${route.id}, 货源数量: ${items.size}")
            },
            { error ->
                LLog.d(TAG, "加载订阅详情失败: ${route.id}, 错误: ${error.message}")
            }
        )
    }

    // 启动定时刷新订阅详情
    private fun startSubscriptionDetailsRefresh() {
        // 取消现有的刷新任务
        stopSubscriptionDetailsRefresh()

        LLog.d(TAG, "启动定时刷新订阅详情")
        // viewModelScope cancels this loop when the ViewModel is cleared.
        refreshJob = viewModelScope.launch {
            isRefreshJobRunning = true
            while (isActive && isRefreshJobRunning) {
                // The first timed refresh comes 60000 ms after start, not immediately, since a
                // detail load has just run.
                delay(60000) // 每分钟刷新一次

                LLog.d(TAG, "定时刷新订阅详情")
                // 遍历所有订阅路线，重新加载详情
                if (_subscribedRoutes.value.isNotEmpty()) {
                    // Reads the current list on each tick, so routes added or removed since the
                    // timer started are included.
                    loadAllSubscriptionDetails(_subscribedRoutes.value)
                }
            }
        }
    }

    // 加载所有订阅详情
    private fun loadAllSubscriptionDetails(routes: List<SubscribedRoute>) {
        for (route in routes) {
            loadSubscriptionDetail(route)
        }
    }

    // 停止定时刷新
    fun stopSubscriptionDetailsRefresh() {
        // Clearing the flag before cancel makes the loop exit at its next check even if
        // cancellation has not yet taken effect.
        isRefreshJobRunning = false
        refreshJob?.cancel()
        refreshJob = null
        LLog.d(TAG, "停止定时刷新订阅详情")
    }

    // 刷新数据方法
    fun refreshData() {
        // Ignores repeated pull-to-refresh while one is in flight; finishRefresh in either
        // list-load callback reopens it.
        if (_isRefreshing.value) return

        _isRefreshing.value = true
        loadSubscribedRoutes(true)
    }

    // 完成刷新
    private fun finishRefresh() {
        _isRefreshing.value = false
    }
}
