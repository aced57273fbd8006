package com.miteria.cargo

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import com.GarvoZa.xunhuoapp.AppTest
import com.GarvoZa.xunhuoapp.main.NavRoutes
import com.miteria.cargo.api.ApiHostConfig
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.core.GlobalToast
import com.miteria.cargo.viewmodel.CargoListTab
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.StubRequest
import stub.StubServer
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

    /**
     * The first node that matches, once there is one. A lookup that fails prints the whole tree,
     * which takes minutes here, so each is awaited first and fails fast when it doesn't come.
     */
    private fun find(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction {
        waitUntil(matcher.description) { compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher, unmerged).onFirst()
    }

    private fun tap(text: String) = tap(find(hasText(text)))

    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        settle(300)
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** A chosen tag, shown with its remove button. */
    private fun tag(text: String) = find(hasContentDescription("移除") and hasAnySibling(hasText(text)), unmerged = true)

    private fun list() = find(hasScrollToIndexAction())

    /** Drags the list by [dy] px and lets go: past its end, up pulls the next page, down refreshes. */
    private fun pull(dy: Float) = list().performTouchInput {
        down(center)
        repeat(5) { moveBy(Offset(0f, dy / 5)) }
        up()
    }

    private fun openGoods() {
        launch(StubServer.TEST_MOBILE)
        waitForText("我的")
        tap("货源")
        waitForRoute(NavRoutes.Goods)
        waitForText("去抢单")
    }

    /** AppContainer lives as long as the process; on a phone each of these starts would be a new one. */
    @After fun forgetTheProcessState() {
        AppContainer.setCurrentCargoListTab(CargoListTab.ALL_CARGO)
        runBlocking { AppContainer.clearFilterCriteria(this) }
    }

    @Test
    fun theHallListsTheNewestCargoSortsByPricePagesRefreshesAndSharesACard() {
        openGoods()
        waitForText("货源大厅")
        waitForText("订阅路线")
        assertEquals(listOf("-id", "1"), waitForCall("cargo").let { listOf(it["sort"], it["page"]) })
        // the newest card: route, price, distance, ¥/公里, goods, platform and time
        listOf("广州市", "济南市", "4180", "1935公里", "¥2.16/公里", "纸箱 5吨", "运满满", "47分钟前发布").forEach { waitForText(it) }
        find(hasText("距离")).assertIsNotEnabled()

        tap("价格")
        waitForCall("cargo") { it["sort"] == "price" }
        waitForText("¥3.58/公里")

        // 20 a page: pulling up at the end of the first fetches the second, the last
        list().performScrollToIndex(19)
        pull(-700f)
        waitForCall("cargo") { it["sort"] == "price" && it["page"] == "2" }
        settle(500)
        list().performScrollToIndex(36)
        waitForText("更多货源正在来的路上~")
        // pulling down at the top loads the first page again
        list().performScrollToIndex(0)
        pull(700f)
        waitUntil("a refresh") { calls("cargo").count { params(it)["sort"] == "price" && params(it)["page"] == "1" } == 2 }

        // 去抢单 hands the card's share text to WeChat, else to the system's chooser
        val app = shadowOf(context as Application)
        val share = server.baseUrl + "cargo/share.html?id=1"
        while (app.nextStartedActivity != null) Unit
        tap("去抢单")
        val toWeChat = app.nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), toWeChat.component)
        assertEquals(share, toWeChat.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("点击微信中任意联系人或文件传输助手，获取抢单链接", ShadowToast.getTextOfLatestToast())
        app.checkActivities(true)
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" }
        })
        tap("去抢单")
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(share, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theFilterSavesItsCriteriaAndTheListReloadsWithThem() {
        openGoods()
        tap("筛选")
        waitForRoute(NavRoutes.GoodsFilter)
        waitForText("用车类型")
        // 我的在用车辆 takes the length and model of the vehicle in use; 清空筛选 drops them again
        tap(find(hasContentDescription("我的在用车辆")))
        tag("13米")
        tag("厢式")
        tap("清空筛选")
        waitUntil("no tags") { compose.onAllNodes(hasContentDescription("移除"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

        tap("整车")
        list().performScrollToNode(hasSetTextAction())
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("30")
        list().performScrollToNode(hasText("易碎"))
        tap("易碎")
        list().performScrollToNode(hasText("货拉拉"))
        tap("货拉拉")
        tap("确定")
        waitForRoute(NavRoutes.Goods)
        waitForCall("cargo") {
            it["CargoSearch[transport_type]"] == "整车" && it["CargoSearch[goods_type]"] == "易碎" &&
                it["CargoSearch[platform]"] == "货拉拉" && it["CargoSearch[weight_range]"] == "30-1000"
        }
        waitForText("玻璃 32吨")
        assertFalse(shows("纸箱"))
        waitUntil("the saved criteria") {
            context.getSharedPreferences("filter_preferences", 0).getString("filter_criteria", "").orEmpty().contains("货拉拉")
        }
        // the chosen tags stand above the list: removing one reloads it without that one
        listOf("整车", "易碎", "30-1000吨").forEach { tag(it) }
        tap(tag("货拉拉"))
        waitForCall("cargo") { it["CargoSearch[goods_type]"] == "易碎" && "CargoSearch[platform]" !in it }
    }

    @Test
    fun aCardOpensItsDetailWhoseDistanceAsksForTheLocation() {
        openGoods()
        tap("济南市")
        waitForRoute(NavRoutes.GoodsDetailWithArg)
        waitForCall("cargo/detail") { it["id"] == "36" }
        listOf("货源详情", "装", "卸", "广州市 天河区", "天河区物流园36号", "济南市 章丘区", "全程1935公里", "刘先生").forEach { waitForText(it) }
        // no location permission yet: first why it is asked for, then the system's request
        waitForText("需要位置权限")
        tap("允许")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // refused for good, it leads to the system settings
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitForText("位置权限已关闭")
        tap("去设置")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context as Application).nextStartedActivity.action)
        // granted there, back in the app it locates: AMap can't reach its servers here, so no distance
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitForText("距装货地 --公里")
    }

    @Test
    fun subscriptionsShowTheirMatchesAndAreAddedEditedAndDeleted() {
        openGoods()
        tap("订阅路线")
        // the seed's route: its tags, its matches counted (a page) and the two newest previewed
        waitForText("已巡到20条订阅路线")
        listOf("整车", "横幅通知", "¥2490", "¥7320", "1/10").forEach { waitForText(it) }
        // every minute the matches are fetched again
        val fetched = calls("task/view-result").size
        settle(60_000)
        waitUntil("the minute's refresh") { calls("task/view-result").size > fetched }

        tap("新增订阅路线")
        waitForRoute(NavRoutes.GoodsSubscriptionAddWithArg)
        tap("出发地")
        waitForText("选择出发地")
        listOf("广东省", "广州市", "全市", "整车", "总价").forEach { tap(it) }
        find(hasSetTextAction()).performTextInput("5000")
        tap("短信通知")
        tap("保存")
        waitForCall("task/new") {
            it["from_city"] == "广州市" && it["transport_type"] == "整车" && it["price"] == "5000" && it["notification_type"] == "短信通知"
        }
        waitForRoute(NavRoutes.Goods)
        listOf("总价>=￥5000", "已巡到1条订阅路线", "2/10").forEach { waitForText(it) }
        val id = server.requests.filter { it.query["r"] == "task/view-result" }.map { it.query["taskid"] }.last { it != "501" }

        // its 修改 chip opens it to edit: saved under its id
        tap("修改")
        waitForText("修改订阅路线")
        find(hasSetTextAction()).performTextReplacement("7000")
        tap("保存")
        waitForCall("task/new") { it["taskid"] == id && it["price"] == "7000" }
        waitForText("总价>=￥7000")
        waitForText("找巡符合条件的订阅路线中，请稍后...")

        tap("修改")
        tap("删除")
        waitForCall("task/delete") { it["taskid"] == id }
        waitForText("1/10")
        assertFalse(shows("总价>="))
    }

    @Test
    fun aSubscriptionShowsItsMatchedCargoSortedPagedAndNarrowedByItsOwnPlace() {
        openGoods()
        tap("订阅路线")
        waitForText("已巡到20条订阅路线")
        tap("更多")
        waitForRoute(NavRoutes.GoodsSubscriptionDetailWithArg)
        waitForCall("task/view-result") { it["taskid"] == "501" && it["page"] == "1" && it["sort"] == "-id" }
        waitForText("订阅路线(20条)")

        tap("价格")
        waitForCall("task/view-result") { it["sort"] == "price" && it["page"] == "1" }
        waitForText("¥3.58/公里")
        list().performScrollToIndex(19)
        pull(-700f)
        waitForCall("task/view-result") { it["sort"] == "price" && it["page"] == "2" }
        waitForText("订阅路线(23条)")

        // its own origin, kept apart from the hall's
        tap("出发地")
        listOf("浙江省", "杭州市", "全市").forEach { tap(it) }
        waitForCall("task/view-result") { it["CargoSearch[from_city]"] == "杭州市" && it["page"] == "1" }
        waitForText("订阅路线(2条)")
        assertTrue(context.getSharedPreferences("filter_preferences", 0).getString("filter_subscription_address", "").orEmpty().contains("杭州市"))
        assertFalse(context.getSharedPreferences("filter_preferences", 0).contains("filter_address"))

        tap("宁波市")
        waitForRoute(NavRoutes.GoodsDetailWithArg)
        waitForCall("cargo/detail") { it["id"] == "1" }
        waitForText("余杭区物流园1号")
    }

    @Test
    fun vehiclesAreListedAddedWithThePlatePickerSetInUseEditedAndDeleted() {
        launch(StubServer.TEST_MOBILE)
        waitForText("我的")
        tap("我的")
        tap("我的车辆")
        waitForRoute(NavRoutes.VehicleList)
        listOf("浙A12345", "东风天龙", "13米 | 厢式 | 3轴 | 载重18吨 | 60方", "在用").forEach { waitForText(it) }

        tap("添加车辆")
        waitForRoute(NavRoutes.VehicleAdd)
        tap("请选择车牌号")
        listOf("粤", "B", "1", "2", "3", "4", "5", "确定").forEach {
            compose.onAllNodesWithText(it).onLast().performSemanticsAction(SemanticsActions.OnClick)
            settle(100)
        }
        waitForText("粤B12345")
        find(hasSetTextAction()).performTextInput("解放J6")
        listOf("车长" to "9.6米", "车型" to "高栏", "轴数" to "6以上", "载重(吨)" to "25", "体积(方)" to "80").forEach { (field, value) ->
            tap(field)
            tap(value)
        }
        tap("保存")
        waitForCall("car/new") {
            it["license_plate"] == "粤B12345" && it["car_name"] == "解放J6" && it["car_length"] == "9.6" && it["car_model"] == "高栏" &&
                it["car_axle"] == "100" && it["load_capacity"] == "25" && it["car_vol"] == "80" && "carid" !in it
        }
        waitForRoute(NavRoutes.VehicleList)
        waitForText("9.6米 | 高栏 | 6轴以上 | 载重25吨 | 80方")

        // one vehicle in use at a time
        tap("设为在用")
        waitForCall("car/active") { it["enable"] == "1" && it["id"] != "601" }
        waitUntil("the new one in use") { compose.onAllNodesWithText("取消在用").fetchSemanticsNodes().size == 1 && shows("设为在用") }

        tap(compose.onAllNodesWithText("编辑")[1])
        waitForRoute(NavRoutes.VehicleEditWithArg)
        find(hasSetTextAction()).performTextReplacement("解放J7")
        tap("保存")
        waitForCall("car/new") { it["carid"] != null && it["car_name"] == "解放J7" }
        waitForRoute(NavRoutes.VehicleList)
        waitForText("解放J7")

        tap(compose.onAllNodesWithText("删除").onFirst())
        waitForText("确定删除车辆浙A12345吗？")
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
        // a province with no cargo is closed
        // the provinces' column: the open ones first, then the closed
        val provinces = find(hasScrollToIndexAction() and hasAnyDescendant(hasText("广东省")))
        provinces.performScrollToNode(hasText("西藏自治区"))
        tap("西藏自治区")
        assertEquals("此区域暂未开放，敬请期待", GlobalToast.state.value?.message)
        provinces.performScrollToNode(hasText("广东省"))
        listOf("广东省", "广州市", "全市").forEach { tap(it) }
        waitForCall("cargo") { it["CargoSearch[from_city]"] == "广州市" && it["CargoSearch[from_province]"] == "广东省" && "CargoSearch[from_district]" !in it }
        waitForText("苏州市")
        assertTrue(context.getSharedPreferences("filter_preferences", 0).getString("filter_address", "").orEmpty().contains("广州市"))

        // swapped, it is the destination
        tap(find(hasContentDescription("切换")))
        waitForCall("cargo") { it["CargoSearch[to_city]"] == "广州市" && "CargoSearch[from_city]" !in it }
        waitForText("西安市")

        // found by name
        tap("出发地")
        find(hasSetTextAction()).performTextInput("杭州")
        waitForText("杭州市")
        tap(compose.onAllNodesWithText("杭州", substring = true).onLast())
        waitForCall("cargo") { it["CargoSearch[from_city]"] == "杭州市" && it["CargoSearch[to_city]"] == "广州市" }
        waitForText("暂无数据")
    }

    @Test
    fun fiveQuickTapsOnTheHallOpenTheEnvironmentSwitchThatTheCargoHostFollows() {
        openGoods()
        repeat(5) { compose.onNodeWithText("货源大厅").performClick() }
        waitForRoute("NavRoutes.S")
        waitForText("环境设置")
        tap("测试环境")
        assertTrue(context.getSharedPreferences("config", 0).getBoolean("test", false))
        val setting = System.getProperty("xunhuo.server")
        System.clearProperty("xunhuo.server")
        try {
            assertEquals("https://test-api.example/", ApiHostConfig().getDefaultHost())
        } finally {
            System.setProperty("xunhuo.server", setting)
        }
        tap("正式环境")
        assertFalse(context.getSharedPreferences("config", 0).getBoolean("test", true))
    }
}
