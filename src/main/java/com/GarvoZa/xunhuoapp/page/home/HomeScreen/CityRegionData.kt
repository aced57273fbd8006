/*
 * Loads a JSON array of provinces from the app's assets once and turns it into two lists: a
 * three-level province → city → district tree for pickers, and a flat list of CitySearchResult
 * entries for search. Each search entry stores the provinceIndex, cityIndex and districtIndex at
 * which the same place sits in the tree, so a picked result can be mapped straight back to a
 * selection. In the tree, position 0 of every city list and every district list holds a "全部"
 * placeholder, which shifts named entries to index 1 onward. Callers must run initFromAssets
 * before reading the lists, which stay empty until then.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 城市数据：
 * 使用前需调用 [initFromAssets] 完成初始化，之后 [provinces] / [searchItems] 可用。
 */
object CityRegionData {

    /**
     * Both backing lists stay null until initFromAssets has finished building them, and the public
     * getters turn null into an empty list rather than throwing.
     */
    @Volatile
    private var _provinces: List<ProvinceItem>? = null
    @Volatile
    private var _searchItems: List<CitySearchResult>? = null

    /** 省份列表（已初始化后可用，与数据源一致） */
    val provinces: List<ProvinceItem> get() = _provinces ?: emptyList()

    /** 搜索用单项列表（已初始化后可用） */
    val searchItems: List<CitySearchResult> get() = _searchItems ?: emptyList()

    /**
     * 从 Asset 读取并解析数据，完成后填充 [provinces] 与 [searchItems]。
     * @param context 上下文（用于打开 assets）
     * @param fileName assets 下的文件名
     */
    fun initFromAssets(context: Context, fileName: String = "city_region.json") {
        // Returns early once both lists are set, so later calls neither reopen the asset nor
        // rebuild the lists.
        if (_provinces != null && _searchItems != null) return
        val json = context.assets.open(fileName).bufferedReader().use { it.readText() }
        val listType = object : TypeToken<List<ProvinceDto>>() {}.type
        // If Gson yields null, as it does for empty input, the loop runs over nothing and both
        // lists end up empty but set.
        val dtoList: List<ProvinceDto> = Gson().fromJson(json, listType) ?: emptyList()
        val provinces = mutableListOf<ProvinceItem>()
        val searchItems = mutableListOf<CitySearchResult>()
        for (dto in dtoList) {
            // A province without a name is skipped before provinceIndex is read, so it leaves no
            // gap in the indices.
            val fullName = dto.name ?: continue
            val shortName = fullName.trimProvinceName()
            val provincePrefix = dto.prefix ?: "省"
            val cityDtos = dto.city ?: emptyList()
            // Read before the province is appended, so it equals the position the ProvinceItem
            // gets at the end of this iteration.
            val provinceIndex = provinces.size
            // A province with no cities gets one search entry pointing at (provinceIndex, 0, 0)
            // and a tree node whose only city and only district are "全部".
            if (cityDtos.isEmpty()) {
                searchItems.add(
                    CitySearchResult(
                        provinceIndex = provinceIndex, cityIndex = 0, districtIndex = 0,
                        provinceName = fullName, provincePrefix = provincePrefix,
                        cityName = "", cityPrefix = "",
                        districtName = "", districtPrefix = "",
                        code = dto.code
                    )
                )
                provinces.add(ProvinceItem(shortName, listOf(CityItem("全部", listOf("全部")))))
                continue
            }
            val cityNames = cityDtos.mapNotNull { it.name }.toSet()
            // Decides whether to merge every city's areas into a single "全部" city. For example,
            // city names {市辖区} or {市辖区, 县} merge, while {市辖区} together with any second name other
            // than 县 keeps separate cities.
            val useAllDistricts = (cityDtos.size == 1 && cityNames.contains("市辖区")) ||
                (cityNames.contains("市辖区") && cityNames.contains("县"))
            val cityItems = mutableListOf<CityItem>()
            if (useAllDistricts) {
                val districts = mutableListOf("全部")
                for (cityDto in cityDtos) {
                    val areas = cityDto.area ?: emptyList()
                    for (areaDto in areas) {
                        val districtName = areaDto.name ?: continue
                        // Read before the add, so with "全部" at 0 the first named district gets
                        // index 1, the second gets 2, and so on; nameless areas take no index.
                        val districtIndex = districts.size
                        districts.add(districtName)
                        val districtPrefix = areaDto.prefix ?: "区"
                        searchItems.add(
                            CitySearchResult(
                                provinceIndex = provinceIndex, cityIndex = 0, districtIndex = districtIndex,
                                provinceName = fullName, provincePrefix = provincePrefix,
                                cityName = "全部", cityPrefix = "",
                                districtName = districtName, districtPrefix = districtPrefix,
                                code = areaDto.code
                            )
                        )
                    }
                }
                cityItems.add(CityItem("全部", districts))
            } else {
                // This placeholder occupies cityIndex 0, so the first named city below gets
                // cityIndex 1.
                cityItems.add(CityItem("全部", listOf("全部")))
                for (cityDto in cityDtos) {
                    val cityName = cityDto.name ?: continue
                    val cityPrefix = cityDto.prefix ?: "市"
                    val districts = mutableListOf("全部")
                    val cityIndex = cityItems.size
                    val areas = cityDto.area ?: emptyList()
                    // A city with no areas gets a single search entry whose districtIndex 0 points
                    // at that city's "全部" district.
                    if (areas.isEmpty()) {
                        searchItems.add(
                            CitySearchResult(
                                provinceIndex = provinceIndex, cityIndex = cityIndex, districtIndex = 0,
                                provinceName = fullName, provincePrefix = provincePrefix,
                                cityName = cityName, cityPrefix = cityPrefix,
                                districtName = "", districtPrefix = "",
                                code = cityDto.code
                            )
                        )
                    } else {
                        for (areaDto in areas) {
                            val districtName = areaDto.name ?: continue
                            val districtPrefix = areaDto.prefix ?: "区"
                            val districtIndex = districts.size
                            districts.add(districtName)
                            searchItems.add(
                                CitySearchResult(
                                    provinceIndex = provinceIndex, cityIndex = cityIndex, districtIndex = districtIndex,
                                    provinceName = fullName, provincePrefix = provincePrefix,
                                    cityName = cityName, cityPrefix = cityPrefix,
                                    districtName = districtName, districtPrefix = districtPrefix,
                                    code = areaDto.code
                                )
                            )
                        }
                    }
                    cityItems.add(CityItem(cityName, districts))
                }
            }
            provinces.add(ProvinceItem(shortName, cityItems))
        }
        // Each list is published only once it is fully built, so the getters never expose a
        // half-filled list.
        _provinces = provinces
        _searchItems = searchItems
    }
}

/** 省份名称去掉行政后缀，用于列表展示 */
private fun String.trimProvinceName(): String = this
    .removeSuffix("省")
    .removeSuffix("市")
    .removeSuffix("壮族自治区")
    .removeSuffix("回族自治区")
    .removeSuffix("维吾尔自治区")
    .removeSuffix("自治区")
    .removeSuffix("特别行政区")
