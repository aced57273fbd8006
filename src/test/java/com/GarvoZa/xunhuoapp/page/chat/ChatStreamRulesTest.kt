package com.GarvoZa.xunhuoapp.page.chat

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.chat.StreamEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How a streamed answer reaches the screen: send() sets up the turn as the app does, then scripted
 * stream events stand in for the network (the queued network job is cancelled before it runs).
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatStreamRulesTest {
    private val scheduler = TestCoroutineScheduler()
    private lateinit var vm: ChatViewModel

    @Before
    fun setUp() { Dispatchers.setMain(StandardTestDispatcher(scheduler)); vm = ChatViewModel() }

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun ask(vararg events: StreamEvent) {
        vm.send("怎么省油")
        vm.runningJob!!.cancel()
        vm.runningJob = vm.viewModelScope.launch { vm.doSendSubCollector(flowOf(*events)) }
        scheduler.runCurrent()
    }

    /** Runs the clock to [ms] after the question and returns what the answer shows then. */
    private fun at(ms: Long): AssistantStreamState {
        scheduler.advanceTimeBy(ms - scheduler.currentTime + 1)
        return vm.streamState.value!!
    }

    @Test
    fun stagesDripInOrderAtTheirPaceThenTheTurnBecomesAMessage() {
        ask(
            StreamEvent.Knowledge("知识库内容"), StreamEvent.Reasoning("思考过程"),
            StreamEvent.Content("答案是省油", id = 42), StreamEvent.AssociateQuestion("问题一\n\n问题二"),
            StreamEvent.Images("u1,,u2"), StreamEvent.Done,
        )
        // Content arrived during reasoning: "已完成思考" shows at once, the stage moves on later.
        assertTrue(vm.streamState.value!!.reasoningDone)
        // Knowledge and reasoning move 3 characters a tick (60 cps), each buffer drained before the next.
        at(50).let { assertEquals("知识库", it.knowledge); assertEquals("", it.reasoning); assertEquals(listOf("u1", "u2"), it.attachments) }
        at(100).let { assertEquals("知识库内容", it.knowledge); assertEquals("", it.reasoning) }
        at(150).let { assertEquals("思考过", it.reasoning); assertTrue(it.content.isBlank()) }
        // Content moves 1 character a tick (28 cps floors to 1), replacing the blank placeholder.
        at(250).let { assertEquals("答", it.content); assertEquals(StreamStage.REASONING, it.stage); assertEquals(42L, it.allId) }
        at(400).let { assertEquals("答案是省", it.content); assertTrue(it.associates.isEmpty()) }
        // Follow-up questions come one a tick once all text is out, and move the stage forward.
        at(450).let { assertEquals("答案是省油", it.content); assertEquals(listOf("问题一"), it.associates); assertEquals(StreamStage.ASSOCIATES, it.stage) }
        at(500)
        val answer = vm.messages.value.last()
        assertEquals(listOf(Role.USER, Role.ASSISTANT), vm.messages.value.map { it.role })
        assertEquals("答案是省油", answer.text)
        assertEquals("思考过程", answer.reasoning)
        assertEquals("知识库内容", answer.knowledge)
        assertEquals(listOf("u1", "u2"), answer.attachments)
        assertEquals(42L, answer.allId)
        assertFalse(vm.isStreaming.value)
        // The follow-ups stay under the answer; the stage never goes back to CONTENT.
        at(1100).let { assertEquals(listOf("问题一", "问题二"), it.associates); assertEquals(StreamStage.ASSOCIATES, it.stage) }
    }

    @Test
    fun anErrorBeforeAnyTextClearsTheTurnAndShowsTheTipForOneAndAHalfSeconds() {
        ask(StreamEvent.Error("SSE 失败 | HTTP 500"), StreamEvent.Content("迟到的字"))
        assertNull(vm.streamState.value)
        assertFalse(vm.isStreaming.value)
        assertTrue(vm.netErrorTip.value)
        scheduler.advanceTimeBy(1_501)
        assertFalse(vm.netErrorTip.value)
        assertEquals(listOf(Role.USER), vm.messages.value.map { it.role })
    }

    @Test
    fun anErrorAfterTextKeepsWhatCameAndStopKeepsWhatIsShown() {
        ask(StreamEvent.Content("部分回答"))
        at(1_250) // content shown, stage CONTENT
        vm.runningJob = vm.viewModelScope.launch { vm.doSendSubCollector(flowOf(StreamEvent.Error("断开"))) }
        at(1_300)
        assertEquals("部分回答", vm.messages.value.last().text)
        assertFalse(vm.isStreaming.value)

        ask(StreamEvent.Content("很长的第二个回答"))
        at(scheduler.currentTime + 100)
        vm.stopCurrentStreamByUser()
        assertEquals("很长", vm.messages.value.last().text)
        assertNull(vm.streamState.value)
        assertFalse(vm.isStreaming.value)
    }
}
