/*
 * Loads a region tree from a bundled JSON asset on an IO coroutine and publishes it through a
 * state flow as Loading, then Success or Error. Callers pass short province names, which are
 * matched against the top-level region names using an alias table and a suffix-stripping fallback.
 * The matched full names decide the sort order and the enable flags on provinces, cities and
 * districts. Search and path lookup read only the latest Success snapshot and give nothing while
 * loading or after an error. setAvailableProvinces and refresh each launch new coroutines that
 * recompute and republish the list.
 */
package com.miteria.cargo.repository

import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.data.LoadableState
import com.miteria.cargo.data.Region
import com.miteria.cargo.data.RegionSearchResult
import com.miteria.cargo.extensions.jsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 地区数据仓库
 * 负责加载和管理地区数据
 */
class RegionRepository private constructor() {

    companion object {
        private const val CACHE_KEY = "regions_data"
        @Volatile
        private var sInstance: RegionRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two racing threads from both constructing
         * one.
         */
        fun getInstance(): RegionRepository {
            return sInstance ?: synchronized(this) {
                sInstance ?: RegionRepository().also { sInstance = it }
            }
        }
    }

    /**
     * All background work is launched here, so once dispose cancels this scope, coroutines
     * launched later are cancelled before their bodies run.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // 地区数据流
    private val _regionData = MutableStateFlow<LoadableState<List<Region>>>(LoadableState.Loading)
    val regionData: StateFlow<LoadableState<List<Region>>> = _regionData.asStateFlow()

    // 可用省份简称列表
    private var availableProvinceSimpleNames: Set<String> = emptySet()
    /**
     * Holds the full names from the loaded data, not the caller's short names. When it is empty,
     * isRegionAvailable treats everything as available, while applyAvailability marks everything
     * disabled.
     */
    var matchedProvinceFullNames: Set<String> = emptySet()
        private set

    init {
        // Construction starts reading the asset at once, so regionData starts as Loading.
        loadRegions()
    }

    private fun loadRegions() {
        scope.launch {
            // A refresh first publishes Loading, so search and lookup return nothing until the new
            // data has parsed.
            _regionData.value = LoadableState.Loading
            try {
                val data = withContext(Dispatchers.IO) {
                    // Any I/O or JSON decoding exception thrown here reaches the catch below and
                    // is published as Error.
                    ServiceLocator.context.assets.open("regions.json").use { inputStream ->
                        val jsonString = inputStream.bufferedReader().use { it.readText() }
                        jsonParser.decodeFromString<List<Region>>(jsonString)
                    }
                }
                // Matches are recomputed from the provinces set so far. While the set is empty,
                // every province, city and district gets enable = false.
                matchedProvinceFullNames = matchProvinceNames(availableProvinceSimpleNames, data)
                // applyAvailability reads the matchedProvinceFullNames field, so the assignment
                // above must run first.
                val dataWithAvailability = applyAvailability(data)
                _regionData.value = LoadableState.Success(dataWithAvailability)
            } catch (e: Exception) {
                _regionData.value = LoadableState.Error(e)
            }
        }
    }

    /**
     * 设置可用省份列表
     * 匹配可用的省份简称到完整省份名称
     */
    fun setAvailableProvinces(simpleProvinceNames: List<String>) {
        availableProvinceSimpleNames = simpleProvinceNames.toSet()
        // If the data has not loaded yet, the launched work does nothing, but the stored set is
        // still picked up when loadRegions finishes.
        matchProvinceNames()
    }

    private fun matchProvinceNames() {
        scope.launch {
            val currentData = _regionData.value
            if (currentData is LoadableState.Success<List<Region>>) {
                matchedProvinceFullNames = matchProvinceNames(
                    availableProvinceSimpleNames,
                    currentData.data
                )
                // This launches a second coroutine that reads the flow value again rather than
                // reusing currentData.
                refreshWithAvailability()
            }
        }
    }

    /**
     * Returns the names of the top-level regions that at least one short name matches. Because the
     * result is a set, a region matched by several short names appears only once.
     */
    private fun matchProvinceNames(
        simpleNames: Set<String>,
        regions: List<Region>
    ): Set<String> {
        val matched = mutableSetOf<String>()

        // 完整的省份名称映射表
        val provinceNameMap = mapOf(
            "北京市" to listOf("北京", "京"),
            "天津市" to listOf("天津", "津"),
            "上海市" to listOf("上海", "沪", "申"),
            "重庆市" to listOf("重庆", "渝"),
            "河北省" to listOf("河北", "冀"),
            "山西省" to listOf("山西", "晋"),
            "辽宁省" to listOf("辽宁", "辽"),
            "吉林省" to listOf("吉林", "吉"),
            "黑龙江省" to listOf("黑龙江", "黑"),
            "江苏省" to listOf("江苏", "苏"),
            "浙江省" to listOf("浙江", "浙"),
            "安徽省" to listOf("安徽", "皖"),
            "福建省" to listOf("福建", "闽"),
            "江西省" to listOf("江西", "赣"),
            "山东省" to listOf("山东", "鲁"),
            "河南省" to listOf("河南", "豫"),
            "湖北省" to listOf("湖北", "鄂"),
            "湖南省" to listOf("湖南", "湘"),
            "广东省" to listOf("广东", "粤"),
            "海南省" to listOf("海南", "琼"),
            "四川省" to listOf("四川", "蜀", "川"),
            "贵州省" to listOf("贵州", "黔", "贵"),
            "云南省" to listOf("云南", "滇", "云"),
            "陕西省" to listOf("陕西", "陕", "秦"),
            "甘肃省" to listOf("甘肃", "甘", "陇"),
            "青海省" to listOf("青海", "青"),
            "台湾省" to listOf("台湾", "台"),
            "内蒙古自治区" to listOf("内蒙古", "内蒙", "蒙"),
            "广西壮族自治区" to listOf("广西", "桂"),
            "西藏自治区" to listOf("西藏", "藏"),
            "宁夏回族自治区" to listOf("宁夏", "宁"),
            "新疆维吾尔自治区" to listOf("新疆", "新"),
            "香港特别行政区" to listOf("香港", "港"),
            "澳门特别行政区" to listOf("澳门", "澳")
        )

        // Example: the input {"沪"} adds "上海市" through its alias list, while the input {"北京"}
        // against a region named "北京" misses the table and matches after suffix stripping.
        regions.forEach { region ->
            // 检查这个省份是否匹配到任何简称
            val matchedSimpleName = simpleNames.find { simpleName ->
                isProvinceNameMatch(simpleName, region.name, provinceNameMap)
            }

            if (matchedSimpleName != null) {
                matched.add(region.name)
            }
        }

        return matched
    }

    private fun isProvinceNameMatch(
        simpleName: String,
        fullName: String,
        provinceNameMap: Map<String, List<String>>
    ): Boolean {
        // 方法1：使用映射表精确匹配
        val simpleNames = provinceNameMap[fullName]
        // Only a region name that equals a table key can hit here. Otherwise one trailing suffix
        // is stripped, so "广西壮族自治区" becomes "广西壮族", and the input "壮族" still matches through the
        // containment test.
        if (simpleNames != null && simpleNames.contains(simpleName)) {
            return true
        }

        // 方法2：去掉后缀后匹配
        val coreName = fullName
            .removeSuffix("省")
            .removeSuffix("市")
            .removeSuffix("自治区")
            .removeSuffix("特别行政区")

        // Fallback when the alias map gives no hit. Substring checks run in both directions, so
        // an input longer than one character can still match several provinces.
        return simpleName == coreName ||
                (simpleName.length > 1 && fullName.contains(simpleName)) ||
                simpleName.contains(coreName)
    }

    /**
     * 根据可用省份重新排序
     */
    private fun refreshWithAvailability() {
        // If a reload has replaced the value with Loading in the meantime, this does nothing.
        scope.launch {
            val currentData = _regionData.value
            if (currentData is LoadableState.Success<List<Region>>) {
                val dataWithAvailability = applyAvailability(currentData.data)
                _regionData.value = LoadableState.Success(dataWithAvailability)
            }
        }
    }

    /**
     * 应用可用性标记和排序
     */
    private fun applyAvailability(regions: List<Region>): List<Region> {
        // Matched provinces sort first, since true sorts before false in descending order. Ties
        // are then ordered by each province's enable value from the previous pass, with false
        // first, before the map below overwrites it.
        return regions
            .sortedWith(
                compareByDescending<Region> {
                    matchedProvinceFullNames.isNotEmpty() && matchedProvinceFullNames.contains(it.name)
                }.thenBy { it.enable }
            )
            .map { province ->
                val isAvailable = matchedProvinceFullNames.isNotEmpty() &&
                        matchedProvinceFullNames.contains(province.name)

                // 直接更新城市和区县的可用状态
                province.children.forEach { city ->
                    city.enable = isAvailable
                    city.children.forEach { district ->
                        district.enable = isAvailable
                    }
                }

                // copy is shallow, so the new province shares its children list with the old one.
                // The city and district flags written above are therefore also visible through
                // earlier snapshots.
                province.copy(enable = isAvailable)
            }
    }

    /**
     * 搜索地区
     */
    fun searchRegions(query: String): Flow<List<RegionSearchResult>> = flow {
        // While loading or after an error, the flow completes without emitting anything.
        val data = (regionData.value as? LoadableState.Success<List<Region>>)?.data ?: return@flow

        // Only the empty string short-circuits here. A query of spaces is searched like any other
        // text.
        if (query.isEmpty()) {
            emit(emptyList())
            return@flow
        }

        val results = mutableListOf<RegionSearchResult>()

        // Each level is tested separately, so one query can yield a province entry plus city and
        // district entries under it.
        data.forEach { province ->
            // 匹配省份
            if (province.name.contains(query, ignoreCase = true)) {
                results.add(
                    RegionSearchResult(
                        province = province,
                        displayName = province.name
                    )
                )
            }

            // 匹配城市
            province.children.forEach { city ->
                if (city.name.contains(query, ignoreCase = true)) {
                    results.add(
                        RegionSearchResult(
                            province = province,
                            city = city,
                            displayName = "${province.name} ${city.name}"
                        )
                    )
                }

                // 匹配区县
                city.children.forEach { district ->
                    if (district.name.contains(query, ignoreCase = true)) {
                        results.add(
                            RegionSearchResult(
                                province = province,
                                city = city,
                                district = district,
                                displayName = "${province.name} ${city.name} ${district.name}"
                            )
                        )
                    }
                }
            }
        }

        // 去重并排序：可用的地区排在前面
        val uniqueResults = results
            .sortedWith(
                compareByDescending<RegionSearchResult> { it.province.enable }
                    .thenBy { it.displayName }
            )
            .distinctBy { it.displayName }

        // Results from available provinces come first, then are ordered by displayName. distinctBy
        // keeps the first entry for each displayName in that order.
        emit(uniqueResults)
    }.flowOn(Dispatchers.Default)

    /**
     * 根据名称查找地区
     */
    fun getRegionByPath(
        provinceName: String?,
        cityName: String?,
        districtName: String?
    ): Region? {
        // The early returns inside the inline let blocks return from the whole function. A null
        // cityName returns the province even when districtName is given.
        val data = (regionData.value as? LoadableState.Success<List<Region>>)?.data ?: return null

        return data.find { it.name == provinceName }?.let { province ->
            if (cityName == null) return province

            province.children.find { it.name == cityName }?.let { city ->
                if (districtName == null) return city

                city.children.find { it.name == districtName }
            }
        }
    }

    /**
     * 检查地区是否可用
     */
    fun isRegionAvailable(
        provinceName: String?,
        cityName: String?,
        districtName: String?
    ): Boolean {
        // Only the province name is checked; the city and district arguments do not affect the
        // result.
        if (provinceName == null) return false

        // 如果没有匹配到任何省份，默认全部可用
        if (matchedProvinceFullNames.isEmpty()) return true

        // 检查省份是否在可用列表中
        return matchedProvinceFullNames.contains(provinceName)
    }

    /**
     * 获取可用的省份数量
     */
    fun getAvailableProvinceCount(): Int {
        // Counts the matched full names, which can differ from the number of short names passed
        // in.
        return matchedProvinceFullNames.size
    }

    /**
     * 手动刷新（重新加载本地数据）
     */
    fun refresh() {
        // Reads the asset again and reapplies the short names stored so far.
        loadRegions()
    }

    /**
     * 取消协程作用域
     */
    fun dispose() {
        // The singleton keeps this cancelled scope, so refresh and setAvailableProvinces have no
        // effect after this call.
        scope.cancel()
    }
}
