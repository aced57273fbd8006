package com.GarvoZa.xunhuoapp.page.chat

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.GarvoZa.xunhuoapp.AppTest
import com.GarvoZa.xunhuoapp.utils.LocationSnapshot
import com.GarvoZa.xunhuoapp.utils.LocationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stub.StubServer

/** The AI assistant's jobs, each from the app's start with the test user signed in, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp")
class ChatJobsTest : AppTest() {

    private val vm get() = ViewModelProvider(activity)[ChatViewModel::class.java]

    /** Signed in, from the home page's AI button to the chat page. */
    @get:org.junit.Rule(order = 10) val dumper = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable?, description: org.junit.runner.Description?) { runCatching { dump() }.onFailure { it.printStackTrace() }; runCatching { server.requests.forEach { println("REQ ${it.path} ${it.body.take(300)}") } } }
    }

    private fun openChat() {
        launch(StubServer.TEST_MOBILE)
        waitForRoute("home", 30_000)
        compose.onNodeWithContentDescription("AI").performClick()
        waitForRoute("chat?sessionId={sessionId}")
    }

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun countDesc(desc: String) = compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Waits until [n] answers have finished dripping in (each finished answer has its speaker icon). */
    private fun awaitAnswers(n: Int) = waitUntil("$n answers", 40_000) { countDesc("朗读") + countDesc("停止朗读") == n }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithContentDescription("ic_send_arrow_24").performClick()
    }

    private fun dump() = println(compose.onRoot(useUnmergedTree = true).printToString())

    @Test
    fun askStreamsTheAnswerInStagesStopsAndShowsStreamErrors() {
        openChat()
        // no location fix yet: the built-in guide questions
        waitForText("开山路有什么技巧？")
        // the server holds its answer while the test holds it: the answer starts with the thinking stage
        synchronized(server) {
            ask("广州的解放车多少钱")
            waitForText("深度思考中")
        }
        waitForText("已完成思考")
        waitForText("解放J6P 牵引车 560马力：38.5–42 万元", 30_000)
        waitForText("从广州市出发的货源有哪些？", 30_000)
        awaitAnswers(1)
        val sent = server.requests.last { it.path == "/app-api/chat/v1/se_completes" }
        assertTrue(sent.body, sent.body.contains("广州的解放车多少钱"))
        // shown once, from the message list
        assertEquals(1, count("解放J6P 牵引车 560马力"))
        val answer = vm.messages.value.last()
        assertEquals(3, answer.attachments.size)
        assertTrue(answer.reasoning!!.contains("识别到意图：车价查询"))

        // stop while the server still holds the answer: what came so far stays, nothing more arrives
        synchronized(server) {
            ask("北京到上海的货")
            waitUntil("stop button") { countDesc("ic_stop_24") == 1 }
            compose.onNodeWithContentDescription("ic_stop_24").performClick()
        }
        waitForText("（无内容）")
        settle(2000)
        assertEquals(0, count("为你找到"))
        assertEquals(0, countDesc("ic_stop_24"))

        // the server forgets the user's tokens: the stream fails and the error toast shows
        server.reset()
        ask("北京今天天气怎么样")
        waitForText("你当前的余额不足")
    }

    @Test
    fun answerActionsSpeakCopyRegenerateAndRate() {
        openChat()
        ask("北京的天气")
        awaitAnswers(1)
        val answer = vm.messages.value.last()
        // spoken answer: the MP3 stream is asked for and the player runs until tapped again
        compose.onNodeWithContentDescription("朗读").performClick()
        waitUntil("tts request") { server.requests.any { it.path == "/app-api/chat/v1/textToVideo_se" } }
        assertTrue(server.requests.last { it.path == "/app-api/chat/v1/textToVideo_se" }.body.contains(answer.text.take(8)))
        waitUntil("playing") { countDesc("停止朗读") == 1 }
        compose.onNodeWithContentDescription("停止朗读").performClick()
        waitUntil("stopped") { countDesc("朗读") == 1 }
        // copy
        compose.onNodeWithContentDescription("ic_copy").performClick()
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(answer.text.trim(), clip.getItemAt(0).text.toString())
        // like, then dislike: each goes to chat_satisfaction for the record
        compose.onNodeWithContentDescription("ic_like").performClick()
        waitUntil("like") { countDesc("ic_like_on") == 1 }
        compose.onNodeWithContentDescription("ic_dislike").performClick()
        waitUntil("dislike") { countDesc("ic_dislike_on") == 1 && countDesc("ic_like_on") == 0 }
        waitUntil("rated") { server.requests.count { it.path == "/app-api/chat/v1/chat_satisfaction" } == 2 }
        val rated = server.requests.filter { it.path == "/app-api/chat/v1/chat_satisfaction" }.map { it.body }
        assertTrue(rated.toString(), rated[0].contains("\"id\":${answer.allId}") && rated[0].contains("true") && rated[1].contains("false"))
        // regenerate asks the same question again
        compose.onNodeWithContentDescription("ic_refresh").performClick()
        awaitAnswers(2)
        assertEquals(2, server.requests.count { it.path == "/app-api/chat/v1/se_completes" && it.body.contains("北京的天气") })
    }

    @Test
    fun landingGreetsWithGuidesShortcutsAskOrOpenPagesAndNewConversationStartsOver() {
        // the location fix (the host's part) that the guide questions are asked with
        LocationStore.update(LocationSnapshot(province = "广东省", city = "广州市", district = "天河区", weather = "小雨", temperature = "22℃"))
        openChat()
        waitForText("，测试司机", 20_000)
        waitForText("广州市今天小雨，22℃")
        val guide = server.requests.last { it.path == "/app-api/chat/v1/get_guidance_text" }
        assertTrue(guide.body, guide.body.contains("广州市") && guide.body.contains("小雨"))
        // a shortcut chip asks its question
        compose.onNodeWithText("法律咨询").performClick()
        awaitAnswers(1)
        // "+" starts a new conversation: the landing page again, the next question in a new session
        compose.onNodeWithContentDescription("更多").performClick()
        waitForText("，测试司机")
        assertEquals(0, countDesc("朗读"))
        compose.onNodeWithText("司机健康").performClick()
        awaitAnswers(1)
        val asked = server.requests.filter { it.path == "/app-api/chat/v1/se_completes" }.map { Regex("\"sessionId\":\"([^\"]+)").find(it.body)!!.groupValues[1] to it.body }
        assertEquals(listOf(true, true), asked.mapIndexed { i, (_, body) -> body.contains(listOf("法律咨询", "司机健康")[i]) })
        assertTrue(asked[0].first != asked[1].first)
        // the other two chips open the goods and green channel pages
        compose.onNodeWithText("找货源").performClick()
        waitForRoute("goods")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForRoute("chat?sessionId={sessionId}")
        compose.onNodeWithText("查绿通").performClick()
        waitForRoute("greenChannel")
    }
}
