/*
 * Streams a chat completion over server-sent events and turns each JSON chunk into a typed
 * StreamEvent on a Flow. stream() posts the prompt through an OkHttp client whose interceptor
 * attaches the current access token, and a listener maps the callbacks to events. A 401 from the
 * server, seen either in the HTTP response or inside a payload, triggers one synchronous token
 * refresh and reconnect per stream. The local variables es, stale and retriedOnce are shared by
 * the listener callbacks and the reconnect helper.
 */
package com.GarvoZa.xunhuoapp.api.chat

import android.util.Log
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.auth.MemberAuthApi
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChatStreamRepository(
    private val baseUrl: String,
) {
    private val gson = Gson()

    /**
     * The token is read when each request is sent, so a request built after a refresh carries the
     * new token. tenant-id is added only when missing; buildReq always sets it, so the per-call
     * value is kept.
     */
    private val authInterceptor = Interceptor { chain ->
        val req = chain.request()
        val b = req.newBuilder()
        AuthTokenProvider.accessToken?.let { b.header("Authorization", it) }
        if (req.header("tenant-id") == null) b.header("tenant-id", "1")
        chain.proceed(b.build())
    }

    private val logInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * A read timeout of 0 disables it, so a long gap between events does not cut the stream.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(logInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** 同步刷新 token（在 SSE 线程中使用 runBlocking） */
    private fun refreshToken(): String? {
        // Returns null when no refresh token is stored, when the reply has a non-zero code or null
        // data, or on any exception. On success both stored tokens are replaced before the new
        // access token is returned.
        val refreshToken = AuthTokenProvider.refreshToken ?: return null
        try {
            val retrofit = Retrofit.Builder()
                .baseUrl(com.GarvoZa.xunhuoapp.api.ServerHost.url("https://chat-service.example/app/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val api = retrofit.create(MemberAuthApi::class.java)
            // The listener callbacks are not coroutines, so the suspend call blocks the calling
            // thread until the reply arrives.
            val result = runBlocking { api.refreshToken(refreshToken) }
            if (result.code == 0 && result.data != null) {
                AuthTokenProvider.accessToken = result.data!!.accessToken
                AuthTokenProvider.refreshToken = result.data!!.refreshToken
                return result.data!!.accessToken
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun buildReq(prompt: ChatPrompt, tenantId: Int?): Request {
        val url = baseUrl.trimEnd('/') + "/app-api/chat/v1/se_completes"
        val bodyJson = gson.toJson(prompt)
        return Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "*/*")
            .header("Content-Type", "application/json; charset=utf-8")
            .header("tenant-id", (tenantId ?: 1).toString())
            .build()
    }

    private fun connect(
        factory: EventSource.Factory,
        listener: EventSourceListener,
        prompt: ChatPrompt,
        tenantId: Int?
    ): EventSource {
        val req = buildReq(prompt, tenantId)
        return factory.newEventSource(req, listener)
    }

    /**
     * The flow is cold, so each collection opens its own connection. The unlimited buffer keeps
     * trySend from the listener thread from failing for lack of capacity.
     */
    fun stream(prompt: ChatPrompt, tenantId: Int? = 1): Flow<StreamEvent> = callbackFlow {
        val factory = EventSources.createFactory(client)
        // Limits refresh-and-reconnect to one attempt per stream.
        var retriedOnce = false
        var es: EventSource? = null
        // The source dropped by the reconnect: its late callbacks must not end the new stream.
        var stale: EventSource? = null

        lateinit var listener: EventSourceListener

        // Returns true only after a new token was obtained and a new source opened. The failed
        // source is recorded as stale before it is cancelled, so callbacks it raises during
        // cancellation are ignored. The lock on AuthTokenProvider serializes refreshes made
        // through it.
        fun tryRefreshAndReconnect(failedEs: EventSource): Boolean {
            if (retriedOnce) return false
            synchronized(AuthTokenProvider) {
                val newToken = refreshToken()
                if (newToken == null) return false
                retriedOnce = true
                stale = failedEs
                runCatching { failedEs.cancel() }
                es = connect(factory, listener, prompt, tenantId)
                return true
            }
        }

        listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                es = eventSource
                // A 401 at open uses the single refresh. If that refresh fails or was already
                // used, an Error is sent and the stream ends.
                if (response.code == 401 && !tryRefreshAndReconnect(eventSource)) {
                    trySend(StreamEvent.Error("SSE 握手 401 且刷新失败"))
                    runCatching { eventSource.cancel() }
                    close()
                }
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                if (eventSource === stale) return
                // Any payload containing the text "code":401 counts as an auth failure, but only
                // before the retry is used. After that, such data goes on to parsing.
                if (!retriedOnce && data.contains("\"code\":401")) {
                    if (!tryRefreshAndReconnect(eventSource)) {
                        trySend(StreamEvent.Error("SSE 数据内返回 401 且刷新失败"))
                        runCatching { eventSource.cancel() }
                        close()
                        return
                    }
                    return
                }

                val chunk = runCatching {
                    gson.fromJson(data.trim(), ChatChunk::class.java)
                }.getOrNull()

                // A chunk that cannot be parsed yields an Error but leaves the stream open.
                if (chunk == null) {
                    trySend(StreamEvent.Error("解析失败: $data"))
                    return
                }

                // The type is lowercased, and a null type becomes empty. For example, "Content"
                // maps to Content with the chunk id. Unmatched types, including empty, are dropped
                // silently.
                when ((chunk.messageType ?: "").lowercase()) {
                    "associatequestion" -> trySend(StreamEvent.AssociateQuestion(chunk.messageContent ?: ""))
                    "content" -> trySend(StreamEvent.Content(chunk.messageContent ?: "",chunk.id))
                    "reasoning" -> trySend(StreamEvent.Reasoning(chunk.messageContent ?: ""))
                    "img" -> trySend(StreamEvent.Images(chunk.messageContent ?: ""))
                    "knowledge" -> trySend(StreamEvent.Knowledge(chunk.messageContent ?: ""))

                }
            }

            override fun onClosed(eventSource: EventSource) {
                if (eventSource === stale) return
                trySend(StreamEvent.Done)
                close()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (eventSource === stale) return
                // peekBody reads up to 1 MiB without consuming the response. A read failure gives
                // null.
                val rawBody = runCatching { response?.peekBody(1024 * 1024)?.string() }.getOrNull()

                if (
                    (response?.code == 401) ||
                    (rawBody?.contains("\"code\":401") == true)
                ) {
                    // When the reconnect succeeds, no error is emitted and the new source takes
                    // over.
                    if (tryRefreshAndReconnect(eventSource)) return
                }

                val inline = rawBody?.takeIf { it.isNotBlank() }
                // Example result: "SSE 失败 | HTTP 500 Server Error | body: … | ex: timeout". The
                // body part is capped at 1000 characters.
                val errMsg = buildString {
                    append("SSE 失败")
                    response?.let { r ->
                        append(" | HTTP ").append(r.code).append(' ').append(r.message)
                    }
                    if (inline != null) append(" | body: ").append(inline.take(1000))
                    t?.let { e -> append(" | ex: ").append(e.message ?: e::class.java.simpleName) }
                }
                Log.e("ChatStreamRepository", "SSE FAIL >> $errMsg")

                trySend(StreamEvent.Error(errMsg))
                runCatching { eventSource.cancel() }
                close()
            }
        }

        // es is reassigned on reconnect, so it always names the newest source.
        es = connect(factory, listener, prompt, tenantId)

        // Runs when the collector cancels or close() is called, and cancels whichever source es
        // currently holds.
        awaitClose { runCatching { es?.cancel() } }
    }.buffer(Channel.UNLIMITED)
}
