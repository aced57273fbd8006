/*
 * Drives the 查绿通 screens through the app against the stub server, checking both what shows and the
 * request bodies sent to the green-pass list endpoint. Picking a first-level icon loads its
 * second-level categories into the sidebar and the first category's items; scrolling to the list's
 * end asks for the next page. The search test seeds the stored history in SharedPreferences before
 * launch, then checks the debounce, the saved history and the highlighted match.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.GarvoZa.xunhuoapp.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.StubServer

/** 查绿通 from the home page: categories, sidebar, paged items, and its search page. */
class GreenChannelTest : AppTest() {

    private fun openGreenChannel() {
        launch(StubServer.TEST_MOBILE)
        waitForRoute("home")
        // The label can appear in more than one node, so the first match is tapped.
        compose.onAllNodesWithText("查绿通")[0].performClick()
        waitForRoute("greenChannel")
        waitForText("请输入想查相关绿通品种")
    }

    /**
     * Bodies of every list request so far, in send order; last() is the most recent.
     */
    private fun greenListBodies() = server.requests.filter { it.path == "/app-api/car/news/check/green/pass/list" }.map { it.body }

    @Test
    fun iconsSidebarAndItemsPagedAtTheEnd() {
        openGreenChannel()
        // first-level icons, the first one's second level in the sidebar, its first category's items
        waitForText("大白菜")
        compose.onNodeWithContentDescription("新鲜水果").assertExists()
        waitForText("根茎类")
        waitForText("别名：黄芽白")
        // Opening the screen loads items for the first icon's first category, ids 10 and 11.
        assertTrue(greenListBodies().last().contains("\"firstCatalogId\":10,\"secondCatalogId\":11"))

        compose.onNodeWithText("鲜活水产品").performClick()
        waitForText("虾蟹类")
        waitForText("草鱼")
        assertTrue(greenListBodies().last().contains("\"pageNo\":1,\"pageSize\":10,\"firstCatalogId\":30,\"secondCatalogId\":31"))
        // 12 fish: the second page comes when the list's end shows
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("草鱼"))).performScrollToIndex(9)
        waitUntil("page 2") { greenListBodies().last().contains("\"pageNo\":2") }
        val items = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("别名", substring = true)))
        // Page 2 holds the other two fish, giving 10 + 2 = 12 rows.
        waitUntil("12 fish") { items.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount == 12 }
        items.performScrollToIndex(11)
        waitForText("鳗鱼")

        compose.onNodeWithText("虾蟹类").performClick()
        waitForText("别名：大闸蟹")

        compose.onNodeWithText("请输入想查相关绿通品种").performClick()
        waitForRoute("green_search")
    }

    @Test
    fun searchKeepsFiveWordsSuggestsAfterThePauseAndHighlightsHits() {
        // Five terms joined by "|", the format the search page reads and writes.
        context.getSharedPreferences("green_search_sp", 0).edit().putString("green-history-record", "苹果|梨|橙|柚|西瓜").commit()
        openGreenChannel()
        compose.onNodeWithText("请输入想查相关绿通品种").performClick()
        waitForRoute("green_search")
        waitForText("历史搜索")
        waitForText("西瓜")

        val searches = { greenListBodies().filter { it.contains("\"contentKeyword\":\"萝卜\"") } }
        compose.onNode(hasSetTextAction()).performTextInput("萝卜")
        // Within the first 100 ms of typing no request goes out; the suggestion request follows
        // after the pause, once.
        settle(100)
        assertTrue(searches().isEmpty())
        waitForText("胡萝卜")
        assertEquals(1, searches().size)

        compose.onNode(hasText("搜索") and hasClickAction()).performClick()
        waitUntil("search history saved") {
            // The new word goes first and the oldest, 西瓜, drops, keeping five.
            context.getSharedPreferences("green_search_sp", 0).getString("green-history-record", null) == "萝卜|苹果|梨|橙|柚"
        }
        waitUntil("two searches") { searches().size == 2 }
        // The unmerged tree reaches the Text node itself, whose annotated string carries the
        // highlight spans.
        val text = compose.onAllNodesWithText("胡萝卜", useUnmergedTree = true)[0].fetchSemanticsNode().config[SemanticsProperties.Text].single()
        val hit = Color(0xFF23B6B0)
        // Of the three spans ordered by start, only the first lacks the hit colour.
        assertEquals(listOf(false, true, true), text.spanStyles.sortedBy { it.start }.map { it.item.color == hit })
    }
}
