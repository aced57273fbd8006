/*
 * Holds the truck price market screen state in one StateFlow and fills it from HomeRepository.
 * Brand and car type categories load first, and the first page of the price list follows if no
 * list is loaded yet. Each filter change, keyword search or reset writes the new filter into the
 * state, then restarts paging at page 1 through loadList(reset = true), which cancels the running
 * list job. loadList and refreshList read their filters from the state, so callers must write the
 * filters before calling them. The ask-price dialog keeps its loading flag, detail and error in
 * the same state but loads on its own.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TruckMarketViewModel : ViewModel() {

    /**
     * The single source of UI state; every method replaces it whole with copy rather than mutating
     * fields.
     */
    private val _ui = MutableStateFlow(CarPriceUIState())
    val ui: StateFlow<CarPriceUIState> = _ui.asStateFlow()

    private val TYPE_BRAND = "品牌"
    private val TYPE_CAR_TYPE = "车型类型"

    /**
     * The coroutine that is currently loading the list, whether from loadList or refreshList, kept
     * so that a reset can cancel it.
     */
    private var listJob: Job? = null

    /** 加载品牌与车型类型分类 */
    fun loadCategoriesOnce() {
        // Skipped only when both lists are non-empty, so if either category list came back empty,
        // the next call fetches both again.
        if (_ui.value.allBrands.isNotEmpty() && _ui.value.carTypes.isNotEmpty()) return

        viewModelScope.launch {
            val brandVOs = HomeRepository
                .loadCategoriesByType(TYPE_BRAND)
                .filter { !it.catalogName.isNullOrEmpty() }

            val hotBrands = brandVOs
                .filter { it.isRecommended == 1 }

            val carTypeVOs = HomeRepository
                .loadCategoriesByType(TYPE_CAR_TYPE)
                .filter { !it.catalogName.isNullOrEmpty() }

            // Re-resolves the name of a brand chosen before the categories arrived; it becomes
            // null if that id is not in the loaded list.
            val newSelectedBrandName = _ui.value.selectedBrandId?.let { id ->
                brandVOs.firstOrNull { it.id == id }?.catalogName
            }

            _ui.value = _ui.value.copy(
                popularBrands = hotBrands,
                allBrands = brandVOs,
                selectedBrandName = newSelectedBrandName,
                carTypes = carTypeVOs
            )

            // Starts the first page only when nothing is shown and no load of any kind is running,
            // so this call never competes with a list load the user already triggered.
            if (_ui.value.items.isEmpty() && !_ui.value.loading && !_ui.value.refreshing && !_ui.value.loadingMore) {
                loadList(reset = true)
            }
        }
    }

    /** 重置筛选并刷新 */
    fun resetFilters() {
        _ui.value = _ui.value.copy(
            selectedBrandId = null,
            selectedBrandName = null,
            selectedCarTypeId = null,
            selectedSaleStatus = null,
            items = emptyList(),
            pageNo = 1,
            total = 0,
            keyword = null
        )
        loadList(reset = true)
    }

    fun selectBrand(id: Long?) {
        val st = _ui.value
        val brandName = id?.let { bid -> st.allBrands.firstOrNull { it.id == bid }?.catalogName }
        _ui.value = st.copy(selectedBrandId = id, selectedBrandName = brandName, pageNo = 1)
        loadList(reset = true)
    }

    fun selectSaleStatus(status: Int?) {
        val st = _ui.value
        _ui.value = st.copy(selectedSaleStatus = status, pageNo = 1)
        loadList(reset = true)
    }

    fun selectCarType(id: Long?) {
        val st = _ui.value
        _ui.value = st.copy(selectedCarTypeId = id, pageNo = 1)
        loadList(reset = true)
    }

    /** 加载列表（分页） */
    fun loadList(reset: Boolean = false) {
        if (reset) listJob?.cancel()
        viewModelScope.launch {
            val st = _ui.value
            // A non-reset call made while a load, load-more or refresh is running is dropped;
            // a reset cancels the running one and starts over with the current filters.
            if (!reset && (st.loading || st.loadingMore || st.refreshing)) return@launch
            // Records this coroutine, not the caller's, so that a later reset cancels exactly the
            // load that is running.
            listJob = coroutineContext[Job]

            // For example, with pageNo 3 a load-more asks for page 4, while a reset asks for page
            // 1 whatever pageNo holds.
            val nextPage = if (reset) 1 else st.pageNo + 1
            _ui.value = st.copy(
                loading = reset,
                loadingMore = !reset,
                refreshing = false
            )

            // Filters are read again here, after the flags were set, so they reflect the state at
            // the moment of the request; the sale status is sent as its decimal string.
            val paged = HomeRepository.loadCarPriceList(
                pageNo = nextPage,
                pageSize = 10,
                brand = _ui.value.selectedBrandId,
                vehicleTypeId = _ui.value.selectedCarTypeId,
                status = _ui.value.selectedSaleStatus?.toString(),
                keyword = _ui.value.keyword
            )

            _ui.value = _ui.value.copy(
                items = if (reset) paged.records else _ui.value.items + paged.records,
                pageNo = nextPage,
                total = paged.total,
                loading = false,
                loadingMore = false
            )
        }
    }

    /** 下拉刷新 */
    fun refreshList() {
        viewModelScope.launch {
            val st = _ui.value
            // Unlike a reset, a pull-to-refresh never cancels a running load; it is ignored while
            // one is active.
            if (st.loading || st.loadingMore || st.refreshing) return@launch
            listJob = coroutineContext[Job]

            // The list is cleared and refreshing is set before the request, so the old items
            // vanish while it runs.
            _ui.value = st.copy(
                items = emptyList(),
                pageNo = 1,
                total = 0,
                loading = false,
                loadingMore = false,
                refreshing = true
            )

            val paged = HomeRepository.loadCarPriceList(
                pageNo = 1,
                pageSize = 10,
                brand = _ui.value.selectedBrandId,
                vehicleTypeId = _ui.value.selectedCarTypeId,
                status = _ui.value.selectedSaleStatus?.toString(),
                keyword = _ui.value.keyword
            )

            _ui.value = _ui.value.copy(
                items = paged.records,
                pageNo = 1,
                total = paged.total,
                refreshing = false
            )
        }
    }

    /** 设置关键字并触发搜索 */
    fun setKeywordAndSearch(kw: String?) {
        val st = _ui.value
        _ui.value = st.copy(
            items = emptyList(),
            pageNo = 1,
            total = 0,
            keyword = kw.orEmpty()
        )
        loadList(reset = true)
    }

    /** 打开“询价”弹窗：加载详情后展示 */
    fun openAskPrice(id: Long) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(askPriceLoading = true, carPrice = null, errorMessage = null)
            val detail = HomeRepository.loadCarDetail(id)
            // On failure carPrice stays null from the earlier step and only the error message is
            // set, so the dialog has no stale detail to show.
            _ui.value = if (detail != null) {
                _ui.value.copy(askPriceLoading = false, carPrice = detail, errorMessage = null)
            } else {
                _ui.value.copy(askPriceLoading = false, errorMessage = "加载询价信息失败，请重试")
            }
        }
    }

    /** 关闭“询价”弹窗并复位状态 */
    fun closeAskPrice() {
        // Clears all three dialog fields, so the next openAskPrice starts from an empty state.
        _ui.value = _ui.value.copy(
            askPriceLoading = false,
            carPrice = null,
            errorMessage = null
        )
    }
}
