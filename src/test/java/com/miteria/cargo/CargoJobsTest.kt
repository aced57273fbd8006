package com.miteria.cargo

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.GarvoZa.xunhuoapp.AppTest
import com.GarvoZa.xunhuoapp.main.NavRoutes
import com.miteria.cargo.api.ApiHostConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.StubRequest
import stub.StubServer
import stub.l
import stub.parseForm

/**
 * The cargo hall's jobs, each from the app's start with the seed user signed in (who has one
 * subscription, 整车 anywhere, and one vehicle in use, 浙A12345), reached as a user does.
 */
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class CargoJobsTest : AppTest() {

    private fun calls(r: String) = server.requests.filter { it.path == "/friendnews/garvoza/web/index.php" && it.query["r"] == r }

    /** What the cargo API received: the query, and the fields of a form POST. */
    private fun params(request: StubRequest) = request.query + parseForm(request.body)

    private fun waitForCall(r: String, matches: (Map<String, String>) -> Boolean = { true }): Map<String, String> {
        waitUntil("a $r call") { calls(r).any { matches(params(it)) } }
        return params(calls(r).last { matches(params(it)) })
    }

    /** The first node that matches, once there is one (a failed lookup prints the whole tree, which takes minutes here). */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        waitUntil(matcher.description) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher).onFirst()
    }

    private fun tap(text: String) = tap(find(hasText(text)))

    /** Taps the last node with [text]: the region picker lies over the list, whose cards name places too. */
    private fun pick(vararg texts: String) = texts.forEach { find(hasText(it)); tap(compose.onAllNodes(hasText(it)).onLast()) }

    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        settle(300)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun prefs(key: String) = context.getSharedPreferences("filter_preferences", 0).getString(key, "").orEmpty()

    private fun openGoods() {
        launch(StubServer.TEST_MOBILE)
        waitForText("我的")
        tap("货源")
        waitForRoute(NavRoutes.Goods)
        waitForText("去抢单")
    }

    @Test
    fun theHallListsTheNewestCargoSortsByPriceAndSharesACard() {
        openGoods()
        assertEquals(listOf("-id", "1"), waitForCall("cargo").let { listOf(it["sort"], it["page"]) })
        listOf("广州市", "济南市", "4180", "¥2.16/公里", "纸箱 5吨", "运满满", "47分钟前发布").forEach { waitForText(it) }
        find(hasText("距离")).assertIsNotEnabled()
        tap("价格")
        waitForCall("cargo") { it["sort"] == "price" }
        waitForText("¥3.58/公里")

        // 去抢单 hands the card's share text to WeChat
        val app = shadowOf(context as Application)
        while (app.nextStartedActivity != null) Unit
        tap("去抢单")
        val toWeChat = app.nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), toWeChat.component)
        assertTrue(toWeChat.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(server.baseUrl + "cargo/share.html?id="))

        // a sort whose request fails drops the list of the sort before: the empty view shows
        synchronized(server) { server.db.cargo.first { it.l("id") == 1L }["price"] = null }   // the server fails to sort by price
        tap("最新")
        waitForText("¥2.16/公里")
        tap("价格")
        waitForText("暂无数据")
        assertFalse(shows("¥2.16/公里"))
    }

    @Test
    fun theFilterSavesItsCriteriaAndTheListReloadsWithThem() {
        openGoods()
        tap("筛选")
        waitForRoute(NavRoutes.GoodsFilter)
        // 我的在用车辆 takes the length and model of the vehicle in use
        tap(find(hasContentDescription("我的在用车辆")))
        tap("整车")
        tap("确定")
        waitForRoute(NavRoutes.Goods)
        waitForCall("cargo") {
            it["CargoSearch[transport_type]"] == "整车" && it["CargoSearch[car_length]"] == "13" && it["CargoSearch[car_model]"] == "厢式"
        }
        // saved in this app's filter preferences
        assertTrue(prefs("filter_criteria").contains("\"carTypes\":[\"整车\"]"))
        find(hasContentDescription("移除"))
    }

    @Test
    fun aCardOpensItsDetailWhoseDistanceAsksForTheLocation() {
        openGoods()
        tap("济南市")
        waitForRoute(NavRoutes.GoodsDetailWithArg)
        waitForCall("cargo/detail") { it["id"] == "36" }
        listOf("货源详情", "广州市 天河区", "济南市 章丘区", "全程1935公里").forEach { waitForText(it) }
        // no location permission yet: first why it is asked for, then the system's request
        waitForText("需要位置权限")
        tap("允许")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // granted, it locates: AMap can't reach its servers here, so no distance
        shadowOf(context as Application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitForText("距装货地 --公里")
    }

    @Test
    fun subscriptionsShowTheirMatchesAndAreAddedAndDeleted() {
        openGoods()
        tap("订阅路线")
        listOf("已巡到20条订阅路线", "横幅通知", "1/10").forEach { waitForText(it) }
        // a match's age, said once: "2小时前"
        find(SemanticsMatcher("an age") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+(分钟|小时|天)前").matches(it.text) } })
        // every minute the matches are fetched again
        val fetched = calls("task/view-result").size
        settle(60_000)
        waitUntil("the minute's refresh") { calls("task/view-result").size > fetched }
        tap("新增订阅路线")
        waitForRoute(NavRoutes.GoodsSubscriptionAddWithArg)
        tap("出发地")
        listOf("广东省", "广州市", "全市", "整车", "总价").forEach { tap(it) }
        find(hasSetTextAction()).performTextInput("5000")
        // below the fold: its own click action (scroll actions wait for an idle that never comes here)
        find(hasText("短信通知")).performSemanticsAction(SemanticsActions.OnClick)
        tap("保存")
        waitForCall("task/new") {
            it["from_city"] == "广州市" && it["transport_type"] == "整车" && it["price"] == "5000" && it["notification_type"] == "短信通知"
        }
        waitForRoute(NavRoutes.Goods)
        listOf("总价>=￥5000", "2/10").forEach { waitForText(it) }

        tap("修改")
        tap("删除")
        waitForCall("task/delete") { it["taskid"] != "501" }
        waitForText("1/10")
        assertFalse(shows("总价>="))
    }

    @Test
    fun aSubscriptionShowsItsMatchedCargoSortedAndNarrowedByItsOwnPlace() {
        openGoods()
        tap("订阅路线")
        waitForText("已巡到20条订阅路线")
        tap("更多")
        waitForRoute(NavRoutes.GoodsSubscriptionDetailWithArg)
        waitForCall("task/view-result") { it["taskid"] == "501" && it["page"] == "1" && it["sort"] == "-id" }
        waitForText("订阅路线(20条)")
        tap("价格")
        waitForCall("task/view-result") { it["sort"] == "price" }

        // its own origin, kept apart from the hall's
        tap("出发地")
        pick("浙江省", "杭州市", "全市")
        waitForCall("task/view-result") { it["CargoSearch[from_city]"] == "杭州市" && it["page"] == "1" }
        waitForText("订阅路线(2条)")
        assertTrue(prefs("filter_subscription_address").contains("杭州市"))
        assertFalse(prefs("filter_address").contains("杭州市"))

        tap("宁波市")
        waitForRoute(NavRoutes.GoodsDetailWithArg)
        waitForCall("cargo/detail") { it["id"] == "1" }
    }

    @Test
    fun vehiclesAreListedAddedWithThePlatePickerSetInUseAndDeleted() {
        launch(StubServer.TEST_MOBILE)
        waitForText("我的")
        tap("我的")
        tap("我的车辆")
        waitForRoute(NavRoutes.VehicleList)
        listOf("浙A12345", "13米 | 厢式 | 3轴 | 载重18吨 | 60方").forEach { waitForText(it) }

        tap("添加车辆")
        waitForRoute(NavRoutes.VehicleAdd)
        tap("请选择车牌号")
        listOf("粤", "B", "1", "2", "3", "4", "5", "切换为新能源", "切换为燃油车", "确定").forEach {
            compose.onAllNodesWithText(it).onLast().performSemanticsAction(SemanticsActions.OnClick)
            settle(100)
            // switched to new energy, the typed characters stay: the 5 shows in its box as well as on its key
            if (it == "切换为新能源") assertEquals(2, compose.onAllNodesWithText("5").fetchSemanticsNodes().size)
        }
        waitForText("粤B12345")
        listOf("车长" to "9.6米", "轴数" to "6以上").forEach { (field, value) -> tap(field); tap(value) }
        tap("保存")
        waitForCall("car/new") { it["license_plate"] == "粤B12345" && it["car_length"] == "9.6" && it["car_axle"] == "100" }
        waitForRoute(NavRoutes.VehicleList)
        waitForText("9.6米")

        // one vehicle in use at a time
        tap("设为在用")
        waitForCall("car/active") { it["enable"] == "1" && it["id"] != "601" }
        waitUntil("the new one in use") { compose.onAllNodesWithText("取消在用").fetchSemanticsNodes().size == 1 }

        tap(compose.onAllNodesWithText("删除").onFirst())
        tap(compose.onAllNodesWithText("删除").onLast())
        waitForCall("car/delete") { it["id"] == "601" }
        waitUntil("the deleted one gone") { !shows("浙A12345") }
    }

    @Test
    fun theRegionPickerOffersTheOpenProvincesAndFindsPlacesBySearch() {
        openGoods()
        waitForCall("cargo/enabled-city")
        tap("出发地")
        waitForText("选择出发地")
        pick("广东省", "广州市", "全市")
        waitForCall("cargo") { it["CargoSearch[from_city]"] == "广州市" && "CargoSearch[from_district]" !in it }
        assertTrue(prefs("filter_address").contains("广州市"))
        // swapped, it is the destination
        tap(find(hasContentDescription("切换")))
        waitForCall("cargo") { it["CargoSearch[to_city]"] == "广州市" && "CargoSearch[from_city]" !in it }

        // found by name; a province with no cargo is closed
        tap("出发地")
        find(hasSetTextAction()).performTextInput("西藏")
        waitForText("（暂未开放）")
        tap("关闭")
        tap("出发地")
        find(hasSetTextAction()).performTextInput("杭州")
        tap(find(hasText("浙江省 杭州市")))
        waitForCall("cargo") { it["CargoSearch[from_city]"] == "杭州市" && it["CargoSearch[to_city]"] == "广州市" }
    }

    @Test
    fun fiveQuickTapsOnTheHallOpenTheEnvironmentSwitchThatTheCargoHostFollows() {
        openGoods()
        repeat(5) { compose.onNodeWithText("货源大厅").performClick() }
        waitForRoute("NavRoutes.S")
        tap("测试环境")
        assertTrue(context.getSharedPreferences("config", 0).getBoolean("test", false))
        val setting = System.getProperty("xunhuo.server")
        System.clearProperty("xunhuo.server")
        try {
            assertEquals("https://test-api.example/", ApiHostConfig().getDefaultHost())
        } finally {
            System.setProperty("xunhuo.server", setting)
        }
    }
}
