package com.GarvoZa.xunhuoapp.voice

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.GarvoZa.xunhuoapp.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stub.StubServer

/** Voice wake from the start: the guide turns it on, a wake opens the voice page, answers are spoken or their page opened. */
class VoiceWakeTest : AppTest() {
    private var service: ServiceController<XkVoiceWakeService>? = null

    /** Android's part: each start of the wake service that the app asked for reaches the one running service. */
    private fun runServiceStarts() {
        while (true) {
            val i = shadowOf(context as Application).nextStartedService ?: return
            if (i.component?.className != XkVoiceWakeService::class.java.name) continue
            service = (service ?: Robolectric.buildService(XkVoiceWakeService::class.java, i).create()).withIntent(i).startCommand(0, 1)
        }
    }

    /** Waits in steps of half a second of the app's time (a sentence is heard for up to 8 s), the service running. */
    private fun waitRunning(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (run { runServiceStarts(); !condition() }) {
            check(System.currentTimeMillis() < end) { "gave up waiting for $what; route ${currentRoute()}" }
            settle(500)
        }
    }

    @After fun stopService() {
        service?.destroy()
    }

    @Test
    fun aWakeOpensTheVoicePageWhereAnswersAreSpokenOrTheirPageOpened() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch(StubServer.TEST_MOBILE)
        waitForText("开启语音唤醒功能")
        compose.onNodeWithText("确定开启").performClick()
        waitForText("使用说明")
        compose.onNodeWithText("我知道了").performClick()
        // voice mode is on: home starts the wake service, whose engine listens for the wake word
        waitRunning("the wake engine") { StandInWakeupEngine.hear("嘿，寻火") }
        waitRunning("the voice page") { currentRoute() == "voice_wake" }
        val sentence = XkVoiceWakeService.utteranceFile(context)
        sentence.writeText("北京今天天气怎么样")
        waitRunning("a spoken answer") { VoiceSmartOrchestrator.lastResultKind == VoiceSmartOrchestrator.ResultKind.STREAM_AUDIO }
        assertTrue(server.requests.any { it.path.endsWith("/se_completes_video_scheduling") && "北京今天天气怎么样" in it.body })
        // "结束对话" stops the answer and goes back to listening for the wake word
        compose.onNodeWithText("结束对话").performClick()
        waitRunning("home") { currentRoute() == "home" }
        // the activity made anew (a configuration change) stays on home: the earlier wake opens nothing
        scenario!!.recreate()
        waitRunning("home after recreation") { currentRoute() == "home" }
        settle(3000)
        assertEquals("home", currentRoute())
        waitRunning("the wake engine again") { StandInWakeupEngine.hear("嘿，寻火") }
        waitRunning("the voice page again") { currentRoute() == "voice_wake" }
        sentence.writeText("打开设置")
        waitRunning("the page the answer opens") { currentRoute() == "settings" }
        assertTrue(VoiceWakeOverlayState.visible.value)
    }
}
