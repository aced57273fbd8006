package com.GarvoZa.xunhuoapp.page.home.HomeScreen

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The city picker's columns as CityRegionData builds them from the shipped assets/city_region.json. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CityRegionDataTest {
    @Before
    fun load() = CityRegionData.initFromAssets(ApplicationProvider.getApplicationContext())

    private fun province(name: String) = CityRegionData.provinces.first { it.name == name }

    @Test
    fun municipalityDistrictsMergeUnderOneAllCity() {
        // 北京: only 市辖区; 重庆: 市辖区 and 县 — both become one city "全部" holding every district
        assertEquals(listOf(CityItem("全部", listOf("全部", "东城区", "西城区", "朝阳区", "海淀区"))), province("北京").cities)
        val chongqing = province("重庆").cities.single()
        assertEquals(listOf("全部", "渝中区", "江北区", "沙坪坝区", "城口县", "丰都县"), chongqing.districts)
        val hit = CityRegionData.searchItems.first { it.districtName == "城口县" }
        assertEquals(listOf("全部", "县"), listOf(hit.cityName, hit.districtPrefix))
        assertEquals("城口县", chongqing.districts[hit.districtIndex])
    }

    @Test
    fun provinceCitiesFollowAnAllEntry() {
        val hebei = province("河北")
        assertEquals(listOf("全部", "石家庄市", "唐山市"), hebei.cities.map { it.name })
        assertEquals(listOf("全部", "长安区", "桥西区", "新华区"), hebei.cities[1].districts)
        val hit = CityRegionData.searchItems.first { it.districtName == "路北区" }
        assertEquals(Triple(CityRegionData.provinces.indexOf(hebei), 2, 2), Triple(hit.provinceIndex, hit.cityIndex, hit.districtIndex))
        // a province without cities gets one placeholder city and one province-level search entry
        assertEquals(listOf(CityItem("全部", listOf("全部"))), province("香港").cities)
        assertEquals("", CityRegionData.searchItems.single { it.provinceName == "香港特别行政区" }.cityName)
    }
}
