/*
 * Runs ChatStreamRepository.stream against a JDK HttpServer on a free loopback port. The server
 * records the request's path, body and Authorization header, then answers with a fixed
 * text/event-stream body. One test maps each SSE messageType to its StreamEvent, including a parse
 * error and the closing Done. The other checks that a failed status ends in a single Error. After
 * each test, stop() shuts the server and clears the static access token.
 */
package com.GarvoZa.xunhuoapp.api.chat

import android.app.Application
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The se_completes SSE stream as the chat reads it: request body, event types, end and failure. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatStreamRepositoryTest {
    /**
     * Port 0 lets the system pick a free port, which serve() then reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * These fields are written on the server's handler thread and read only after events() has
     * returned.
     */
    private var requestBody = ""
    private var requestAuth: String? = null
    private var requestPath = ""

    private fun serve(status: Int, body: String): ChatStreamRepository {
        // Registers "/" on the shared server, so each test calls serve once.
        server.createContext("/") { ex ->
            requestPath = ex.requestURI.path
            requestBody = ex.requestBody.readBytes().decodeToString()
            requestAuth = ex.requestHeaders.getFirst("Authorization")
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            // A length of 0 means a chunked response, which stays open until the body stream
            // closes.
            ex.sendResponseHeaders(status, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // The base URL has a path of its own (/app/) so the test can check how the endpoint path
        // is appended.
        return ChatStreamRepository("http://127.0.0.1:${server.address.port}/app/")
    }

    private fun ChatStreamRepository.events() =
        runBlocking { withTimeout(10_000) { stream(ChatPrompt("s-1", "怎么省油", "https://f/a.png")).toList() } }

    @After
    fun stop() { server.stop(0); AuthTokenProvider.accessToken = null }

    @Test
    fun eachMessageTypeBecomesItsEventAndTheEndIsDone() {
        AuthTokenProvider.accessToken = "tok-1"
        // Seven SSE frames. The frame with type "somethingElse" yields no event, which is why 5
        // typed events, 1 Error and Done make 7.
        val sse = listOf(
            """{"messageType":"knowledge","messageContent":"知识"}""",
            """{"messageType":"Reasoning","messageContent":"想"}""",
            """{"messageType":"content","messageContent":"答","id":42}""",
            """{"messageType":"associateQuestion","messageContent":"问一\n问二"}""",
            """{"messageType":"img","messageContent":"u1,u2"}""",
            """{"messageType":"somethingElse","messageContent":"x"}""",
            "not json",
        ).joinToString("") { "data: $it\n\n" }
        val events = serve(200, sse).events()

        assertEquals(
            listOf(
                StreamEvent.Knowledge("知识"), StreamEvent.Reasoning("想"), StreamEvent.Content("答", 42),
                StreamEvent.AssociateQuestion("问一\n问二"), StreamEvent.Images("u1,u2"),
            ),
            events.take(5),
        )
        // A line that is not JSON becomes an Error naming the text, and the stream goes on to
        // Done.
        assertEquals(StreamEvent.Error("解析失败: not json"), events[5])
        assertEquals(StreamEvent.Done, events.last())
        assertEquals(7, events.size)
        val sent = JSONObject(requestBody)
        assertEquals("s-1", sent.getString("sessionId"))
        assertEquals("怎么省油", sent.getString("content"))
        assertEquals("https://f/a.png", sent.getString("fileUrl"))
        // The header carries the bare token, with no prefix added.
        assertEquals("tok-1", requestAuth)
        // The path is appended to the whole base URL, /app/ included.
        assertEquals("/app/app-api/chat/v1/se_completes", requestPath)
    }

    @Test
    fun aFailedRequestEndsInOneErrorWithTheStatus() {
        val events = serve(500, "boom").events()
        // A 500 answer gives one Error and nothing else, not even Done.
        assertEquals(1, events.size)
        val msg = (events.single() as StreamEvent.Error).msg
        assertTrue(msg, msg.contains("HTTP 500") && msg.contains("boom"))
    }
}
