/*
 * Runs the truck market inside the app against StubServer: each test starts at home, opens the
 * market, then works the list, brand picker, search, detail, calculator or ask-price dialog. Most
 * checks read server.requests, pick bodies by path and look at the newest one. So a test first
 * waits for the request that carries the expected field, and only then looks at the screen.
 * openMarket and openDetailOfTheFirstTruck give the tests a shared starting state, with page 1 or
 * the first truck's detail loaded.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.GarvoZa.xunhuoapp.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stub.StubServer

/** 货车市场 from the home page, and the pages it opens. */
class TruckMarketTest : AppTest() {

    /**
     * Taking the first 货车市场 match allows for the label appearing on more than one node; waiting
     * for the first row's title makes a loaded page 1 a precondition of every test.
     */
    private fun openMarket() {
        launch(StubServer.TEST_MOBILE)
        waitForRoute("home")
        compose.onAllNodesWithText("货车市场")[0].performClick()
        waitForRoute("truck_market?sourceType={sourceType}")
        waitForText("解放J6P 牵引车 560马力")
    }

    /**
     * Bodies of all price-list requests in send order, so size counts the requests and last() is
     * what the newest filter or page sent.
     */
    private fun priceLists() = server.requests.filter { it.path == "/app-api/car/news/query/price/list" }.map { it.body }
    /**
     * The price list, told apart from any other scroll container because it holds an 询底价 button.
     */
    private val list get() = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("询底价")))
    private fun pick(option: String) {
        val node = compose.onNode(hasText(option) and hasClickAction())
        // fetchSemanticsNode throws unless exactly one node matches, so this polls until the panel
        // shows one clickable option of that name.
        waitUntil(option) { runCatching { node.fetchSemanticsNode() }.isSuccess }
        node.performClick()
    }

    @Test
    fun marketShowsHotBrandsPagesRefreshesFiltersAndOpensTheDetail() {
        openMarket()
        // search bar (opened from home: sourceType -1), hot brands only, a row's tags, price and 询底价
        compose.onNodeWithText("请输入想搜的车型").assertExists()
        compose.onNodeWithContentDescription("陕汽").assertExists()
        assertTrue(compose.onAllNodesWithContentDescription("福田").fetchSemanticsNodes().isEmpty())
        listOf("国六", "在售", "38.50-42万", "询底价").forEach { waitForText(it) }
        // Only one request so far: page 1 of 10 with queryTypeList [1,2] and no filter fields.
        assertEquals("""{"queryTypeList":[1,2],"pageNo":1,"pageSize":10}""", priceLists().single())

        // the second page of 10 comes near the end
        list.performScrollToIndex(12)
        // A row count of 16 on the list is the sign that page 2 has been appended to page 1.
        waitUntil("page 2") { list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount == 16 }
        assertTrue(priceLists().last().contains("\"pageNo\":2"))
        list.performScrollToIndex(14)
        waitForText("江淮帅铃 轻卡 3.8米")

        // pull to refresh: page 1 again
        list.performScrollToIndex(0)
        list.performTouchInput { swipeDown() }
        // Three requests by now: page 1, page 2, then page 1 again from the pull; checking pageNo
        // as well rules out a repeated page 2.
        waitUntil("refresh") { priceLists().size == 3 && priceLists().last().contains("\"pageNo\":1") }

        // sale status, then vehicle type, from the sticky bar's panels
        compose.onNodeWithText("在售状态 ▼").performClick()
        pick("停售")
        waitUntil("status 停售") { priceLists().last().contains("\"status\":\"0\"") }
        waitForText("江淮帅铃 轻卡 3.8米")
        compose.onNodeWithText("车型 ▼").performClick()
        pick("自卸车")
        // Filters add up: the vehicle-type request still carries the sale status.
        waitUntil("自卸车") { priceLists().last().let { it.contains("\"vehicleTypeId\":203") && it.contains("\"status\":\"0\"") } }
        waitUntil("one row") { compose.onAllNodesWithText("询底价").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("东风天锦 自卸车 5.6米").performClick()
        waitForRoute("truck_detail/{id}")
        assertEquals(5L, activity.navRef!!.currentBackStackEntry!!.arguments!!.getLong("id"))
    }

    @Test
    fun brandPickerGroupsByPinyinAndItsPickFiltersTheMarket() {
        openMarket()
        compose.onNodeWithText("品牌 ▼").performClick()
        waitForRoute("truck_brand_picker")
        waitForText("江淮")
        // sections in A–Z order, names by pinyin inside a section (江淮 JIANGHUAI before 解放 JIEFANG)
        val top = { t: String -> compose.onAllNodesWithText(t)[0].fetchSemanticsNode().boundsInRoot.top }
        // zipWithNext checks each neighbouring pair, so all eight labels must run strictly top to
        // bottom, each letter before its brands.
        listOf("D", "东风", "F", "福田", "J", "江淮", "解放", "S").zipWithNext().forEach { (a, b) -> assertTrue("$a above $b", top(a) < top(b)) }
        // the letter bar: letters without brands are disabled; J scrolls towards its section
        compose.onNode(hasText("A") and hasClickAction()).assertIsNotEnabled()
        val brands = compose.onNode(hasScrollToIndexAction())
        compose.onNode(hasText("J") and hasClickAction()).performClick()
        // A scroll value above 0 means the brand list has moved away from its top.
        waitUntil("scrolled to J") { brands.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() > 0f }
        waitForText("重汽")

        compose.onNodeWithText("东风").performClick()
        waitForRoute("truck_market?sourceType={sourceType}")
        // Picking 东风 returns to the market, whose next request filters by lineId 102.
        waitUntil("brand 102") { priceLists().last().contains("\"lineId\":102") }
        waitForText("东风 ▼")
        waitForText("东风天锦 自卸车 5.6米")
        // The 解放 row is gone, so the filtered page replaced the list rather than being added to
        // it.
        assertTrue(compose.onAllNodesWithText("解放J6P 牵引车 560马力").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun truckSearchKeepsHistorySuggestsAndAsksThePriceOfAResult() {
        // History is one string in cars_search_sp, with terms joined by |; it is written before
        // launch so the search page starts with stored terms.
        val history = { context.getSharedPreferences("cars_search_sp", 0).getString("cars-history-record", null) }
        context.getSharedPreferences("cars_search_sp", 0).edit().putString("cars-history-record", "解放|东风").commit()
        openMarket()
        compose.onNodeWithText("请输入想搜的车型").performClick()
        waitForRoute("truck_search")
        waitForText("历史搜索")
        waitForText("东风")

        val before = priceLists().size
        compose.onNode(hasSetTextAction()).performTextInput("德龙")
        settle(100)
        // No request goes out within 100 ms of typing: the keyword query waits for the debounce,
        // and only after it does the suggestion below arrive with contentKeyword 德龙.
        assertEquals(before, priceLists().size)
        waitForText("陕汽德龙L3000")
        assertTrue(priceLists().last().contains("\"contentKeyword\":\"德龙\""))
        val hit = Color(0xFF2C87F0)
        val line = compose.onAllNodesWithText("陕汽德龙L3000", useUnmergedTree = true)[0].fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // The suggestion must carry one span per character, in order, coloured blue exactly where
        // the character is in the keyword. For 陕汽德龙L3000 that is false, false, true, true, then
        // five false.
        assertEquals("陕汽德龙L3000".map { it in "德龙" }, line.spanStyles.sortedBy { it.start }.map { it.item.color == hit })

        compose.onNode(hasText("搜索") and hasClickAction()).performClick()
        // Searching puts the new term in front of the stored ones.
        waitUntil("history") { history() == "德龙|解放|东风" }
        waitForText("陕汽德龙X6000 牵引车 660马力")
        waitForText("没有更多了")
        // The second 询底价 belongs to the result with id 9; the OnClick action works even where a
        // touch would land outside the visible area.
        compose.onAllNodesWithText("询底价")[1].performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("detail of 9") { server.requests.any { it.path == "/app-api/car/news/query/price/get_by_id" && it.body == "{\"id\":9}" } }
        waitForText("请输入姓名")

        // a new keyword typed, then a suggestion tapped before its 300 ms debounce: the results stay the suggestion's
        tap("关闭")
        waitUntil("ask price closed") { compose.onAllNodesWithText("请输入姓名").fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("东风")
        compose.onNodeWithText("陕汽德龙L3000").performSemanticsAction(SemanticsActions.OnClick)
        val end = System.currentTimeMillis() + 10_000  // its results first, the clock held short of the debounce
        // The wall-clock limit turns a result that never comes into a failed check instead of an
        // endless loop.
        while (compose.onAllNodesWithText("没有更多了").fetchSemanticsNodes().isEmpty()) { check(System.currentTimeMillis() < end); settle(0) }
        // 400 ms is past the 300 ms debounce, so a still-pending 东风 query would now replace the
        // results; the checks below show that it did not.
        settle(400)
        waitForText("没有更多了")
        // Not even the field shows 东风: tapping the suggestion replaced the typed text as well.
        assertTrue(compose.onAllNodesWithText("东风", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("陕汽德龙L3000 载货车 6.8米").assertExists()
    }

    /** Taps the first node showing [text] once it shows (also below the fold of a scrolling page). */
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Opens the first row and waits for its 环保等级 row, so each detail test starts with the detail
     * shown.
     */
    private fun openDetailOfTheFirstTruck() {
        openMarket()
        compose.onNodeWithText("解放J6P 牵引车 560马力").performClick()
        waitForRoute("truck_detail/{id}")
        waitForText("环保等级")
    }

    @Test
    fun detailShowsItsEmissionLevelAndOpensTheInstallmentAndAskPriceDialogs() {
        openDetailOfTheFirstTruck()
        assertTrue(server.requests.any { it.path == "/app-api/car/config/category/list_tree" && it.body.contains("\"catalogType\":\"环保等级\"") })
        listOf("国六", "6X4", "12挡AMT", "38.50-42万").forEach { waitForText(it) }

        tap("分期购车")
        // The down payment is 30% of 385000, which is 115,500.
        waitForText("115,500元")
        assertEquals("""{"downPaymentRatio":0.3,"price":385000,"installmentCount":36}""", lastBody("loan_fee"))
        listOf("首付（30%）", "月供（36期）").forEach { waitForText(it) }
        tap("知道了")
        waitUntil("installment closed") { compose.onAllNodesWithText("首付（30%）").fetchSemanticsNodes().isEmpty() }

        tap("询底价")
        waitForText("请输入姓名")
        tap("关闭")
        waitUntil("ask price closed") { compose.onAllNodesWithText("请输入姓名").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Newest body sent to one calculator endpoint; last() throws if none was sent, so callers read
     * it only after the screen has updated.
     */
    private fun lastBody(fee: String) = server.requests.last { it.path == "/app-api/car/calculator/$fee" }.body

    @Test
    fun calculatorAsksTheServerForEachFeeAsTheInputsChange() {
        openDetailOfTheFirstTruck()
        tap("计算器")
        waitForRoute("truck_calculator?id={id}")
        // defaults: the lowest price, operating, 30% down, 36 periods, every insurance
        waitForText("必要花费 36,470.80元")
        waitForText("商业保险 15,910元")
        waitForText("115,500元")
        assertEquals("""{"downPaymentRatio":0.3,"price":385000,"installmentCount":36}""", lastBody("loan_fee"))

        listOf("50%", "60期", "非营运", "车损险").forEach(::tap)
        // After the four taps the necessary fee is 1,000 lower. Commercial insurance drops by
        // 车损险's 7,730 (15,910 − 7,730 = 8,180), and 50% of 385000 is 192,500.
        waitForText("必要花费 35,470.80元")
        waitForText("商业保险 8,180元")
        waitForText("192,500元")
        assertEquals("""{"downPaymentRatio":0.5,"price":385000,"installmentCount":60}""", lastBody("loan_fee"))
        assertTrue(lastBody("necessary_fee").contains("\"operationType\":\"NON_OPERATING\""))
        // The unchecked row is still sent, with its fee and checked false.
        assertTrue(lastBody("insurance_fee").contains("{\"insuranceType\":\"DAMAGE\",\"insuranceName\":\"车损险\",\"fee\":7730.0,\"checked\":false}"))

        // a price of 40万, paid in full: the price plus the necessary fee and the chosen insurance
        compose.onNode(hasSetTextAction()).performTextReplacement("40")
        // The field is in 万: 40 goes out as price 400000.
        waitUntil("price 40万") { lastBody("loan_fee").contains("\"price\":400000") }
        // the rows follow the new price: 车损险 8,000元, shown and sent back unchecked
        waitForText("8,000元")
        // 车损险's fee follows the price, from 7730.0 at 385000 to 8000.0 at 400000, and it stays
        // unchecked.
        waitUntil("new fee sent") { lastBody("insurance_fee").contains("\"insuranceName\":\"车损险\",\"fee\":8000.0,\"checked\":false") }
        tap("全款")
        waitForText("首次支付合计 444,978.23元")
    }

    @Test
    fun askPriceTakesTheCachedPhoneANameAndAPickedCity() {
        openDetailOfTheFirstTruck()
        // The detail's id, which the saved form must send as carId.
        val id = activity.navRef!!.currentBackStackEntry!!.arguments!!.getLong("id")
        tap("询底价")
        waitForText(StubServer.TEST_MOBILE)           // the account's phone, filled in
        // [0] is the name field; [2] below is the city picker's search box, present once the
        // picker is open.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("张三")
        tap("请选择城市")
        waitForText("添加该城市")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("城口")
        compose.onNodeWithText("全部城口县", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        tap("添加该城市")
        waitForText("城口县")
        tap("提交")
        waitUntil("saved") { server.requests.any { it.path == "/app-api/car/news/consult/price/saveOrUpdate" } }
        val body = server.requests.last { it.path == "/app-api/car/news/consult/price/saveOrUpdate" }.body
        listOf("\"carId\":$id", "\"name\":\"张三\"", "\"phone\":\"${StubServer.TEST_MOBILE}\"", "城口县").forEach { assertTrue(body, body.contains(it)) }
        waitUntil("dialog closed") { compose.onAllNodesWithText("请输入姓名").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText("张三").fetchSemanticsNodes().isEmpty() }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        val cache = context.getSharedPreferences("ask_price_form_cache", 0)
        // Name and phone are kept in ask_price_form_cache for the next time the dialog opens.
        assertEquals("张三" to StubServer.TEST_MOBILE, cache.getString("key_ask_price_name", null) to cache.getString("key_ask_price_phone", null))

        // the name cleared with its clear button stays cleared when the dialog opens again
        tap("询底价")
        waitForText("张三")
        // The first clear button empties the name, so its placeholder shows again.
        compose.onAllNodesWithContentDescription("clear")[0].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("请输入姓名")
        tap("关闭")
        waitUntil("ask price closed") { compose.onAllNodesWithText("请输入姓名").fetchSemanticsNodes().isEmpty() }
        tap("询底价")
        waitForText("请选择城市")
        compose.onNodeWithText("请输入姓名").assertExists()
        assertTrue(compose.onAllNodesWithText("张三").fetchSemanticsNodes().isEmpty())
    }
}
