package com.GarvoZa.xunhuoapp.page.home

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.GarvoZa.xunhuoapp.AppTest
import com.GarvoZa.xunhuoapp.utils.LocationStore
import com.miteria.cargo.viewmodel.ViewModelHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stub.StubServer

/** The home tab from the app's start, signed in: its list and filters, city picker, search, bottom bar and chat bubble. */
class HomeTest : AppTest() {
    private fun calls(r: String = "cargo") = server.requests.filter { it.query["r"] == r }
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /** Waits for [route] and for the screen change's animation. */
    private fun go(route: String) { waitForRoute(route); settle(1000) }
    private fun inChat() = waitUntil("the chat") { currentRoute().orEmpty().startsWith("chat") }   // "chat" lands on chat?sessionId=
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    /** A drag on the home list beside the bar's AI button, by [dy] of its height. */
    private fun drag(dy: Float) = list.performTouchInput { swipe(Offset(width / 4f, height * (0.5f - dy / 2)), Offset(width / 4f, height * (0.5f + dy / 2))) }
    private val list get() = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    private fun launchHome() {
        launch(StubServer.TEST_MOBILE)
        go("home")
        waitForText("¥4180")           // the newest cargo of the seed, 广州市 → 济南市
    }

    @Test
    fun homeShowsItsBarPagesRefreshesFiltersAndOpensCargoAndMessages() {
        launchHome()
        compose.onNodeWithText("选择城市 ▾").assertExists()
        waitUntil("unread badge") { compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }   // the seed user's unread notices
        assertEquals(listOf("1", "-id"), calls().last().query.let { listOf(it["page"], it["sort"]) })
        // scrolled past the in-list filter bar, the floating one shows; the end of the list loads page 2
        list.performScrollToIndex(22)
        waitForText("最新")
        drag(-0.6f)
        waitUntil("page 2") { calls().any { it.query["page"] == "2" } }
        settle(500)
        list.performScrollToIndex(3 + 36)              // the headers, all 36 cargo of the seed, then the end
        waitForText("没有更多了")
        // re-tapping Home scrolls back to the top, pulling down there reloads page 1
        repeat(2) { click("首页") }
        waitForText("查绿通")
        val before = calls().size
        drag(0.6f)
        waitUntil("refresh") { calls().size > before && calls().last().query["page"] == "1" }
        list.performScrollToIndex(3)
        settle(500)
        click("¥4180")
        go("goods_detail/{cargoId}")
        waitUntil("detail") { calls("cargo/detail").any { it.query["id"] == "36" } }
        back()
        go("home")
        click("消息")
        go("webview/{url}")
        assertTrue(activity.navRef!!.currentBackStackEntry!!.arguments!!.getString("url")!!.contains("pages%2Fmessage%2Findex"))
        back()
        go("home")
        repeat(2) { click("首页") }                     // back at the top: sort, route and a saved filter reload the list
        waitForText("查绿通")
        click("价格")
        waitUntil("price sort") { calls().last().query["sort"] == "price" }
        click("起始地")
        waitForText("选择出发地")
        compose.onNode(hasSetTextAction()).performTextInput("广州")
        waitForText("广东省 广州市")
        click("广东省 广州市")
        waitUntil("from 广州") { calls().last().query["CargoSearch[from_city]"] == "广州市" }
        assertEquals("广东省", calls().last().query["CargoSearch[from_province]"])
        click("筛选")
        go("goods_filter")
        settle(1000)
        list.performScrollToIndex(5)                   // 货物类型
        settle(300)
        click("易碎")
        click("确定")
        go("home")
        waitUntil("saved filter") { calls().last().query["CargoSearch[goods_type]"] == "易碎" }
        // the filter's tag shows in the bar; removing it saves the filter again and reloads without it
        compose.onNodeWithContentDescription("移除").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("tag removed") { calls().last().query.let { it["CargoSearch[goods_type]"] == null && it["CargoSearch[from_city]"] == "广州市" } }
        // a sort whose request fails drops the list of the sort before: the empty view offers a reload
        click("最新")
        waitUntil("newest") { calls().last().query["sort"] == "-id" && !ViewModelProvider(activity)[ViewModelHome::class.java].isLoading.value }
        synchronized(server) { server.db.cargo.forEach { it["price"] = null } }   // the server fails to sort by price
        click("价格")
        list.performScrollToIndex(3)                   // below the headers
        waitForText("点击重新加载")
    }

    @Test
    fun cityPickerLocatesOnceSavesTheWeatherAndTakesAManualChoice() {
        launchHome()
        click("选择城市 ▾")
        click("去开启")
        // the system grants the permission; AMap's own client gets one GPS fix (its servers can't be had)
        settle(100)
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        var n = 0
        waitUntil("city sheet", 30_000) {
            if (n++ % 10 == 0) gps.simulateLocation(Location("gps").apply {
                latitude = 23.13; longitude = 113.26; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            compose.onAllNodesWithText("添加该城市").fetchSemanticsNodes().isNotEmpty()
        }
        val weather = server.requests.single { it.path == "/app-api/system/weather/location" }
        assertEquals(23.13, weather.query["lat"]!!.toDouble(), 0.01)
        assertEquals(LocationStore.latest!!.lat!!, weather.query["lat"]!!.toDouble(), 0.0)
        assertTrue(LocationStore.latest!!.weather!!.isNotEmpty())
        waitForText("区\\县")
        compose.onNode(hasSetTextAction()).performTextInput("城口")
        // 重庆's 市辖区 and 县 merge into one city 全部
        compose.onNodeWithText("全部城口县", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        waitForText("区\\县")
        click("添加该城市")
        waitForText("城口县 ▾")
    }

    @Test
    fun homeSearchFindsCargoByKeywordAndKeepsItsHistory() {
        launchHome()
        click("搜索货源")
        go("home_search")
        compose.onNode(hasSetTextAction()).performTextInput("济南")
        click("搜索")
        waitUntil("search") { calls().any { it.query["CargoSearch[keywords]"] == "济南" } }
        waitForText("济南市")
        compose.onAllNodesWithText("济南市")[0].performSemanticsAction(SemanticsActions.OnClick)
        go("goods_detail/{cargoId}")
        back()
        go("home_search")
        compose.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)
        go("home")
        click("搜索货源")
        waitForText("历史搜索")
        click("济南")
        waitUntil("search again") { calls().count { it.query["CargoSearch[keywords]"] == "济南" } == 2 }
    }

    @Test
    fun bottomBarSwitchesTabsAndOpensTheChatAndTheMall() {
        launchHome()
        for ((tab, route) in listOf("货源" to "goods", "我的" to "profile", "首页" to "home")) {
            click(tab)
            go(route)
        }
        compose.onNodeWithContentDescription("AI").performSemanticsAction(SemanticsActions.OnClick)
        inChat()
        back()
        go("home")
        // 商城 hands the mini-program request to WeChat's SDK, which finds no WeChat here; the app stays
        ShadowLog.clear()
        click("商城")
        settle(200)
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") })
        assertEquals("home", currentRoute())
    }

    @Test
    fun chatBubbleDragsTucksIntoTheEdgeAndOpensTheChat() {
        launchHome()
        val bubble = compose.onNodeWithContentDescription("avatar_default")
        bubble.assertDoesNotExist()                      // hidden on home
        click("搜索货源")
        go("home_search")
        val width = activity.window.decorView.width.toFloat()
        fun left() = bubble.fetchSemanticsNode().boundsInRoot.left
        val x0 = left()
        bubble.performTouchInput { swipe(center, center + Offset(-100f, -40f)) }
        settle(300)
        assertTrue("dragged: ${left()}", left() < x0 - 60)   // by the drag less the touch slop
        bubble.performTouchInput { swipe(center, center + Offset(400f, 0f), 400) }
        settle(500)
        assertTrue("tucked: ${left()}", left() > width - 62)
        // it stays tucked on the next page; there a tap slides it out, and the next tap opens the chat
        compose.onNode(hasSetTextAction()).performTextInput("济南")
        click("搜索")
        waitForText("济南市")
        compose.onAllNodesWithText("济南市")[0].performSemanticsAction(SemanticsActions.OnClick)
        go("goods_detail/{cargoId}")
        assertTrue("tucked: ${left()}", left() > width - 62)
        bubble.performSemanticsAction(SemanticsActions.OnClick)
        settle(500)
        assertEquals("goods_detail/{cargoId}", currentRoute())
        assertEquals(width - 62 * context.resources.displayMetrics.density, left(), 2f)
        bubble.performSemanticsAction(SemanticsActions.OnClick)
        inChat()
    }
}
