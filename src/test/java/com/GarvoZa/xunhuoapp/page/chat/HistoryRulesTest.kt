/*
 * Checks how HistoryViewModel pages the session list and searches it through
 * ChatHistoryRepository, with a fake ChatHistoryApi in place of the network. The fake records
 * every query it gets, so tests can check the page numbers and keywords sent as well as what the
 * view model shows. settle() must follow each call that starts a load, because the assertions read
 * state only after loading has gone false. The search test attaches a SearchHistoryStore before
 * its first search.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import com.GarvoZa.xunhuoapp.api.chat.ChatHistoryApi
import com.GarvoZa.xunhuoapp.api.chat.ChatHistoryRepository
import com.GarvoZa.xunhuoapp.api.chat.ChatRecordPageQueryDTO
import com.GarvoZa.xunhuoapp.api.chat.ChatRecordVO
import com.GarvoZa.xunhuoapp.api.chat.ChatSessionPageQueryDTO
import com.GarvoZa.xunhuoapp.api.chat.ChatSessionVO
import com.GarvoZa.xunhuoapp.api.chat.PageResult
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The history list's paging and keyword search, and the local search history it keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HistoryRulesTest {
    /** Sessions "s1".."s12" titled "标题N" (s1 untitled), filtered and paged as the query asks. */
    private class Sessions : ChatHistoryApi {
        /**
         * Every sessionList body in call order, including ones whose call then fails.
         */
        val queries = mutableListOf<ChatSessionPageQueryDTO>()
        /**
         * One-shot failure: the next call throws IOException and resets the flag, so the retry
         * succeeds.
         */
        var failNext = false
        override suspend fun sessionList(body: ChatSessionPageQueryDTO, tenantId: Int?): CommonResult<PageResult<ChatSessionVO>> {
            queries += body
            if (failNext) { failNext = false; throw IOException("offline") }
            // s1's title is a single space, so no keyword matches it; for "标题1" only 标题10, 标题11
            // and 标题12 pass the filter.
            val all = (1..12).map { ChatSessionVO("问$it", if (it == 1) " " else "标题$it", null, "10:$it", "s$it") }
                .filter { body.searchContent == null || it.title!!.contains(body.searchContent!!) }
            // The total is the filtered count, so paging stops at it: with 12 sessions and size 5,
            // page 3 drops 10 and returns s11 and s12.
            return CommonResult(0, PageResult(all.drop((body.pageNo - 1) * body.pageSize).take(body.pageSize), all.size.toLong()), null)
        }
        override suspend fun recordList(body: ChatRecordPageQueryDTO, tenantId: Int?): CommonResult<PageResult<ChatRecordVO>> = error("unused")
    }

    private val api = Sessions()
    private val vm = HistoryViewModel(ChatHistoryRepository(api))

    /**
     * Idles the main looper in 5 ms steps until loading ends, giving up after 5 s; do-while idles
     * at least once even if loading has not started yet.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 5_000
        do { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() } while (vm.loading.value && System.currentTimeMillis() < end)
    }

    @Test
    fun pagesOfFiveUntilTheTotalAndAFailedPageIsAskedAgain() {
        settle()
        assertEquals(listOf("s1", "s2", "s3", "s4", "s5"), vm.items.value.map { it.id })
        // The blank title of s1 is shown with the placeholder text.
        assertEquals("（未命名会话）", vm.items.value[0].title)
        assertEquals("问2", vm.items.value[1].subTitle)
        api.failNext = true
        // The failed page adds nothing, so the next loadMore asks for page 2 again.
        vm.loadMore(); settle()
        assertEquals(5, vm.items.value.size)
        vm.loadMore(); settle()
        vm.loadMore(); settle()
        assertEquals((1..12).map { "s$it" }, vm.items.value.map { it.id })
        assertFalse(vm.hasMore.value)
        vm.loadMore(); settle()
        // Once hasMore is false, the last loadMore sends no request: 1, failed 2, 2, 3.
        assertEquals(listOf(1, 2, 2, 3), api.queries.map { it.pageNo })
        assertTrue(api.queries.all { it.pageSize == 5 && it.searchContent == null })
    }

    @Test
    fun searchSendsTheTrimmedKeywordAndKeepsTheLatestTwentyTermsNewestFirst() {
        settle()
        vm.initStore(SearchHistoryStore(ApplicationProvider.getApplicationContext()))
        vm.search("  标题1 "); settle()
        assertEquals("标题1", api.queries.last().searchContent)
        assertEquals(1, api.queries.last().pageNo)
        assertEquals(listOf("s10", "s11", "s12"), vm.items.value.map { it.id })
        // 标题1 plus 词1..词21 make 22 terms, so only the newest 20 (词2..词21) are kept.
        for (i in 1..21) { vm.search("词$i"); settle() }
        // Searching a kept term again moves it to the front without adding a second copy.
        vm.search("词5"); settle()
        val history = vm.history.value
        assertEquals(20, history.size)
        assertEquals(listOf("词5", "词21", "词20"), history.take(3))
        assertEquals(1, history.count { it == "词5" })
        assertFalse("标题1" in history || "词1" in history)
        vm.deleteHistory("词21")
        assertEquals(listOf("词5", "词20"), vm.history.value.take(2))
        vm.clearHistory()
        assertTrue(vm.history.value.isEmpty())
    }
}
