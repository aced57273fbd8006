package com.GarvoZa.xunhuoapp.page.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.png
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.GarvoZa.xunhuoapp.AppTest
import com.GarvoZa.xunhuoapp.utils.LocationSnapshot
import com.GarvoZa.xunhuoapp.utils.LocationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipeDown
import androidx.test.platform.app.InstrumentationRegistry
import com.GarvoZa.xunhuoapp.MainActivity
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.annotation.Config
import stub.StubServer

/** The AI assistant's jobs, each from the app's start with the test user signed in, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp")
class ChatJobsTest : AppTest() {

    private val vm get() = ViewModelProvider(activity)[ChatViewModel::class.java]

    /** Signed in, from the home page's AI button to the chat page. */
    private fun openChat() {
        launch(StubServer.TEST_MOBILE)
        waitForRoute("home", 30_000)
        compose.onNodeWithContentDescription("AI").performClick()
        waitForRoute("chat?sessionId={sessionId}")
        // the page has come in and home's bottom bar has gone
        waitUntil("chat page") { count("星语AI") == 1 && count("我的") == 0 }
    }

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun countDesc(desc: String) = compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Waits until [n] answers have finished dripping in (each finished answer has its speaker icon). */
    private fun awaitAnswers(n: Int) = waitUntil("$n answers", 40_000) { countDesc("朗读") + countDesc("停止朗读") == n }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithContentDescription("ic_send_arrow_24").performClick()
    }

    /** Moves the app's clock on by [seconds] without drawing every frame on the way. */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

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

        // "+" while the server still holds an answer drops it: the next question is answered
        synchronized(server) {
            ask("上海的天气")
            waitUntil("stop button") { countDesc("ic_stop_24") == 1 }
            compose.onNodeWithContentDescription("更多").performClick()
            ask("济南的天气")
        }
        waitForText("济南市今天", 30_000)
        awaitAnswers(1)
        assertEquals(0, count("上海市今天"))
        // "/n" inside a word is no line break
        ask("and/nor")
        waitForText("关于「and/nor」", 30_000)
        awaitAnswers(2)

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

    @Test
    fun imageAttachmentsAreUploadedCheckedAndSentWithTheQuestion() {
        openChat()
        compose.onNodeWithContentDescription("ic_input_action2").performClick()
        // the system picker (the host's part) answers with a file that is no picture, then with a photo
        fun pick(name: String, bytes: ByteArray) {
            compose.onNodeWithText("相册").performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
            // a content Uri with its type, as a gallery hands it over
            val uri = FileProvider.getUriForFile(context, "com.GarvoZa.xunhuoapp.fileprovider", file)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("notes.png", "not a picture".toByteArray())
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "第 1 张图片：不是有效的图片" }
        pick("truck.png", png("truck"))
        waitUntil("uploaded and checked") { countDesc("thumb") == 1 && count("上传中") == 0 }
        val url = server.requests.last { it.path == "/app-api/chat/v1/check_img" }.body.substringAfter("\"fileUrl\":\"").substringBefore('"')
        assertTrue(url, url.startsWith(server.baseUrl + "files/") && url.endsWith(".png"))
        ask("这是什么车")
        awaitAnswers(1)
        val sent = server.requests.last { it.path == "/app-api/chat/v1/se_completes" }.body
        assertTrue(sent, sent.contains("\"fileUrl\":\"$url\""))
        assertEquals(listOf(url), vm.messages.value.first().attachments)
        assertTrue(vm.messages.value.last().reasoning!!.contains("附图 1 张"))
        assertEquals(0, countDesc("thumb"))
    }

    // the recording's clock is System.currentTimeMillis(): instrumented, it follows the test's clock
    @Test @Config(instrumentedPackages = ["com.GarvoZa.xunhuoapp.page.chat"])
    fun voiceInputHoldsToTalkCancelsBySlidingUpCountsDownAndAsksTheRecognisedText() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        compose.onNodeWithContentDescription("ic_input_action1").performClick()
        waitForText("按住说话")
        fun press() {
            compose.onNodeWithText("按住说话").performTouchInput { down(center) }
            waitForText("松手发送，上移取消")
        }
        // slide up and let go: cancelled, nothing recognised
        press()
        compose.onRoot().performTouchInput { moveBy(Offset(0f, -300f)) }
        waitUntil("will cancel") { (vm.voiceState.value as VoiceState.Recording).willCancel }
        compose.onRoot().performTouchInput { up() }
        waitForText("按住说话")
        // hold: the microphone (the host's part) records what the driver says; after 50 s the countdown,
        // at 59 s the recording goes by itself
        press()
        File((vm.voiceState.value as VoiceState.Recording).filePath).writeText("北京到上海的货")
        idleFor(52)
        waitForText("s后自动发送")
        idleFor(8)
        awaitAnswers(1)
        compose.onRoot().performTouchInput { up() }
        val asr = server.requests.filter { it.path == "/" && it.method == "POST" }
        assertEquals(1, asr.size)
        assertEquals("SentenceRecognition", asr[0].headers["X-TC-Action"])
        assertTrue(server.requests.last { it.path == "/app-api/chat/v1/se_completes" }.body.contains("北京到上海的货"))
        waitForText("为你找到")
    }

    /** The user chats on another phone: the stand-in's own stream, read to its end. */
    private fun chatElsewhere(sessionId: String, question: String) {
        val c = URL(server.baseUrl + "app-api/chat/v1/se_completes").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", server.login(StubServer.TEST_MOBILE).accessToken)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("{\"sessionId\":\"$sessionId\",\"content\":\"$question\"}".toByteArray()) }
        c.inputStream.use { it.readBytes() }
    }

    @Test
    fun historyListsSessionsPagedSearchesAndOpensASessionWithOlderRecordsOnPull() {
        openChat()
        listOf("a" to "北京到上海的货", "b" to "广州的天气", "c" to "解放的车多少钱", "d" to "深圳到杭州的货", "e" to "济南的天气",
            "f" to "郑州到武汉的货", "a" to "上海今天天气怎么样").forEach { (sid, q) -> chatElsewhere(sid, q) }
        compose.onNodeWithContentDescription("历史").performClick()
        waitForRoute("history")
        // five a page, the newest first; the second page comes when the list's end shows
        waitForText("北京到上海的货")
        waitForText("广州的天气")
        val pages = server.requests.filter { it.path == "/app-api/chat/v1/chat_session_list" }.map { it.body }
        assertTrue(pages.toString(), pages.any { it.contains("\"pageNo\":2") })
        // the search field opens the search history; a tap on the blank area below it closes it
        compose.onNode(hasSetTextAction()).performClick()
        waitForText("历史搜索")
        compose.onRoot().performTouchInput { click(bottomCenter - Offset(0f, 100f)) }
        waitUntil("history closed") { count("历史搜索") == 0 }
        // search: the server filters, the term is kept in the local search history
        compose.onNode(hasSetTextAction()).performTextInput("天气")
        compose.onNode(hasText("搜索") and hasClickAction()).performClick()
        waitUntil("filtered") { count("解放的车多少钱") == 0 && count("济南的天气") > 0 }
        assertTrue(server.requests.last { it.path == "/app-api/chat/v1/chat_session_list" }.body.contains("\"searchContent\":\"天气\""))
        assertEquals(listOf("天气"), SearchHistoryStore(context).getAll())
        // open a session: its newest record; pulling down brings the one before
        compose.onNodeWithText("北京到上海的货").performClick()
        waitForRoute("chat?sessionId={sessionId}")
        waitForText("上海今天天气怎么样")
        assertEquals("a", activity.navRef!!.currentBackStackEntry!!.arguments!!.getString("sessionId"))
        assertEquals(0, count("北京到上海的货"))
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performTouchInput { swipeDown(startY = top + 10f, endY = bottom - 10f) }
        waitForText("北京到上海的货")
        val records = server.requests.filter { it.path == "/app-api/chat/v1/chat_record_list" }.map { it.body }
        assertTrue(records.toString(), records.size == 2 && records.all { it.contains("\"sessionId\":\"a\"") } && records[1].contains("\"pageNo\":2"))
    }

    @Test
    fun changeAvatarListsAuditionsBindsAndTheChatShowsIt() {
        // the phone's audio decoder (the host's part) knows every audition clip
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        openChat()
        compose.onNodeWithContentDescription("切换头像").performClick()
        waitForRoute("change_avatar")
        waitUntil("avatars") { countDesc("小寻") + countDesc("阿货") + countDesc("卡卡") == 3 }
        compose.onNodeWithContentDescription("阿货").performClick()
        waitForText("阿货")
        compose.onNodeWithText("试听").performClick()
        waitUntil("audition plays") { countDesc("停止朗读") == 1 }
        compose.onNodeWithText("试听").performClick()
        waitUntil("audition paused") { countDesc("朗读") == 1 }
        compose.onNodeWithText("确定").performClick()
        waitForRoute("chat?sessionId={sessionId}")
        assertEquals("更换头像成功", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.last { it.path == "/app-api/image/management/bing_image_user" }.body.contains("\"imageId\":2"))
        val authVm = ViewModelProvider(activity)[AuthViewModel::class.java]
        waitUntil("bound avatar fetched") { authVm.aiImageVo.value?.id == 2 }
        assertTrue(server.requests.any { it.path == "/app-api/image/management/get_ai_image" })
        assertEquals(1, countDesc("AI头像"))
    }

    @Test
    fun selectedAnswersShareAsLinkToWeChatAndAsLongImage() {
        openChat()
        ask("北京的天气")
        awaitAnswers(1)
        compose.onNodeWithContentDescription("ic_share").performClick()
        waitForText("选择对话")
        waitForText("分享到")
        // copy link: the card is drawn, uploaded, shortened, and the link copied
        compose.onNodeWithText("复制链接").performClick()
        waitUntil("link copied", 20_000) { ShadowToast.getTextOfLatestToast() == "已复制分享链接" }
        val upload = server.requests.last { it.method == "PUT" && it.path.startsWith("/upload/") }
        val short = server.requests.last { it.path == "/app-api/chat/v1/short_link_share" }
        assertTrue(short.query["imgUrl"]!!.startsWith(server.baseUrl + "files/" + upload.path.removePrefix("/upload/")))
        val link = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link, link.startsWith(server.baseUrl + "share.html?imgUrl="))
        // WeChat (the host's app) takes the link
        compose.onNodeWithText("微信好友").performClick()
        waitUntil("sent to WeChat") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_SEND }
        val send = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm", send.component!!.packageName)
        assertEquals("分享：$link", send.getStringExtra(Intent.EXTRA_TEXT))
        // long image: saved to the gallery, or handed to the system's share sheet
        compose.onNodeWithText("分享长图").performClick()
        waitForRoute("share_long")
        waitForText("北京市今天")
        waitForText("保存图片")
        compose.onNodeWithText("保存图片").performClick()
        waitForText("已保存到相册", 20_000)
        compose.onNodeWithText("更多分享").performClick()
        waitUntil("share sheet") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", shared.type)
    }

    @Test
    fun aNewConversationsSelectionWithTheSameIdsAndLengthsGetsItsOwnLink() {
        openChat()
        fun shortLinks() = server.requests.count { it.path == "/app-api/chat/v1/short_link_share" }
        listOf("你好", "在吗").forEachIndexed { i, question ->
            ask(question)
            awaitAnswers(1)
            compose.onNodeWithContentDescription("ic_share").performClick()
            waitForText("复制链接")
            compose.onNodeWithText("复制链接").performClick()
            waitUntil("link ${i + 1}", 20_000) { shortLinks() == i + 1 }
            compose.onNodeWithText("取消").performClick()
            settle(500)
            compose.onNodeWithContentDescription("更多").performClick()   // the new conversation's ids start at 1 again
            settle(500)
        }
    }

    @Test
    fun textSelectedInAnotherAppIsSharedAsLongImageOrReported() {
        openChat()
        val launchIntent = activity.intent
        // the system's text selection menu starts the app's PROCESS_TEXT activities; the system
        // hands their intent to the running MainActivity (singleTask)
        fun processText(activityClass: Class<out Activity>, text: String) {
            Robolectric.buildActivity(activityClass, Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text)).use { it.setup() }
            val toMain = shadowOf(context as Application).nextStartedActivity
            assertEquals(MainActivity::class.java.name, toMain.component!!.className)
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, toMain)
        }
        processText(ShareProcessTextActivity::class.java, "高速免费通行的绿通车要满载八成以上")
        waitForRoute("share_long")
        waitForText("高速免费通行的绿通车要满载八成以上")
        compose.onNodeWithText("保存图片").performClick()
        waitForText("已保存到相册", 20_000)
        processText(ReportProcessTextActivity::class.java, "一段不实的内容")
        // the report sheet: a reason, then the selected text as its description
        waitForText("下一步")
        compose.onNodeWithText("其他").performClick()
        compose.onNodeWithText("下一步").performClick()
        waitForText("一段不实的内容")
        compose.onNodeWithText("提交").performClick()
        waitUntil("sheet closed") { count("举报描述") == 0 }
        // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced
        activity.intent = launchIntent
    }
}
