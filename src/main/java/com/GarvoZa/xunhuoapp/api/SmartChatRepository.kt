/*
 * Sends one chat request to a single endpoint as server-sent events and turns each event's base64
 * audio into AudioChunk events on a Flow, which ends with Done or Error. completesVideoScheduling
 * opens the stream through one shared listener. On a 401 seen in the handshake, the failure
 * response or the event data, it refreshes the token once and reconnects, ignoring callbacks from
 * the replaced source. If the server replies without text/event-stream, or the stream fails, the
 * same JSON body is re-sent as a plain request and handleNormalOnce emits a single NormalResult.
 * Both request builders call accessTokenProvider each time they run.
 */
package com.GarvoZa.xunhuoapp.api

import android.util.Base64
import android.util.Log
import com.GarvoZa.xunhuoapp.api.auth.MemberAuthApi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * baseUrl is used only to build endpoint. accessTokenProvider is called once per request built,
 * including reconnects and fallbacks.
 */
class SmartChatRepository(
    private val baseUrl: String,
    private val accessTokenProvider: () -> String?,
    okHttpClient: OkHttpClient? = null
) {
    private val TAG = "SmartChatRepo"
    private val gson = Gson()

    // 未传入 client 时复用 ApiClient 的 client
    private val baseClient: OkHttpClient = okHttpClient ?: ApiClient.okHttpClient

    // SSE client：只改它的超时/重试
    private val sseClient: OkHttpClient = baseClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val endpoint: String =
        baseUrl.trimEnd('/') + "/app-api/chat/v1/se_completes_video_scheduling"


    /**
     * 刷新 token，并把新 token 写回 AuthTokenProvider。
     */
    private fun refreshToken(): String? {
        // With no stored refresh token, this returns null without any network call, and callers
        // treat that as a failed refresh.
        val storedRefreshToken = AuthTokenProvider.refreshToken ?: run {
            return null
        }

        return try {
            // A new Retrofit instance is built on every call. Without .client() it uses its own
            // OkHttpClient, not baseClient.
            val memberapiService = Retrofit.Builder()
                .baseUrl(ServerHost.url("https://auth.service.example/app/")).addConverterFactory(GsonConverterFactory.create())
                .build().create(MemberAuthApi::class.java)

            // runBlocking blocks the calling thread. Here that is an OkHttp callback thread inside
            // tryRefreshAndReconnect.
            val resp = runBlocking {
                memberapiService.refreshToken(storedRefreshToken)
            }

            // Only code 0 with non-null data counts as success. Both tokens are stored before the
            // new access token is returned.
            if (resp.code == 0 && resp.data != null) {
                AuthTokenProvider.accessToken = resp.data!!.accessToken
                AuthTokenProvider.refreshToken = resp.data!!.refreshToken
                resp.data!!.accessToken
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Each collection opens its own connection. buffer(UNLIMITED) merges into the callbackFlow
     * channel, so trySend from callback threads never fails for lack of capacity.
     */
    fun completesVideoScheduling(
        content: String,
        sessionId: String? = null,
    ): Flow<ChatResultEvent> = callbackFlow {

        // Serialized once and reused for the first connection, the reconnect and the plain-JSON
        // fallback.
        val bodyJson = gson.toJson(SeCompletesReq(content, sessionId))

        var es: EventSource? = null
        // Limits each collection to one refresh-and-reconnect, however many 401s arrive.
        var retriedOnce = false
        // The source replaced by a reconnect, and whether collection has stopped. Callbacks that
        // follow their cancellation are ignored.
        var replacedSource: EventSource? = null
        // Set only by awaitClose. Once the collector stops, the callbacks triggered by the final
        // cancel are ignored.
        var stopped = false

        val factory = EventSources.createFactory(sseClient)

        // listener 内部会通过 connect() 重连，因此先声明后赋值
        lateinit var sseListener: EventSourceListener

        // Creates a new EventSource each time. sseListener must be assigned before the first call,
        // which is why the initial connect comes after the listener object.
        fun connect(): EventSource {
            return factory.newEventSource(buildSseRequest(bodyJson), sseListener)
        }

        // 只允许刷新 token 并重连一次
        fun tryRefreshAndReconnect(source: EventSource): Boolean {
            // Locking on AuthTokenProvider serializes refreshes across concurrent collections.
            // retriedOnce is set only after a non-blank token, and replacedSource is recorded
            // before cancel so that cancelled source's callbacks are dropped.
            if (retriedOnce) return false
            synchronized(AuthTokenProvider) {
                val newToken = refreshToken()
                if (newToken.isNullOrBlank()) return false
                retriedOnce = true
                replacedSource = source
                runCatching { source.cancel() }
                es = connect()
            }
            return true
        }

        sseListener = object : EventSourceListener() {

            private var sseAccepted = false

            // Also called directly from onFailure for successful replies that are not event
            // streams, so the fallback below runs from both places.
            override fun onOpen(eventSource: EventSource, response: Response) {
                es = eventSource

                if (response.code == 401) {
                    if (tryRefreshAndReconnect(eventSource)) return
                    trySend(ChatResultEvent.Error("SSE 握手 401 且刷新失败"))
                    runCatching { eventSource.cancel() }
                    close()
                    return
                }

                val contentType = response.header("Content-Type") ?: ""
                Log.i(TAG, "[SSE] onOpen Content-Type = $contentType")

                // Matched case-insensitively as a substring, so "text/event-stream; charset=utf-8"
                // is accepted.
                sseAccepted = contentType.contains("text/event-stream", ignoreCase = true)
                if (!sseAccepted) {
                    Log.w(TAG, "[SSE] Server did NOT return text/event-stream → fallback normal!")
                    runCatching { eventSource.cancel() }

                    val normalReq = buildNormalRequest(bodyJson)
                    val normalResp = try {
                        // execute() is synchronous and runs on the SSE callback thread.
                        baseClient.newCall(normalReq).execute()
                    } catch (e: Exception) {
                        trySend(ChatResultEvent.Error("normal request failed: ${e.message}"))
                        close()
                        return
                    }
                    Log.w(TAG, "[NORMAL] fallback normalResp.code = ${normalResp.code}")

                    handleNormalOnce(normalResp)
                    close()
                    return
                }

                Log.i(TAG, "[SSE] SSE accepted")
            }

            override fun onEvent(es: EventSource, id: String?, type: String?, data: String) {
                // Events still delivered by a source replaced during reconnect are discarded.
                if (es === replacedSource) return
                val line = data.trim()
                if (line.isEmpty()) return

                // A raw substring test: {"code":401,...} matches, but "code": 401 with a space
                // does not. After the one retry, such data falls through to JSON parsing.
                if (!retriedOnce && line.contains("\"code\":401")) {
                    if (tryRefreshAndReconnect(es)) return
                    trySend(ChatResultEvent.Error("SSE 数据内返回 401 且刷新失败"))
                    runCatching { es.cancel() }
                    close()
                    return
                }

                try {
                    // Events without audioContent emit nothing. A parse failure emits Error but
                    // keeps the stream open.
                    val ch: SeCompletesJson = gson.fromJson(line, SeCompletesJson::class.java)
                    val audioContent = ch.audioContent
                    if (!audioContent.isNullOrBlank()) {
                        val bytes = Base64.decode(audioContent, Base64.DEFAULT)
                        Log.i(TAG, "[SSE] got audioContent base64, bytes=${bytes.size}")
                        trySend(ChatResultEvent.AudioChunk(bytes))
                    }
                } catch (e: Exception) {
                    trySend(ChatResultEvent.Error("parse SSE json failed: ${e.message}"))
                }
            }

            override fun onClosed(es: EventSource) {
                // A normal end of stream emits Done and closes the flow.
                if (stopped || es === replacedSource) return
                trySend(ChatResultEvent.Done(null))
                close()
            }

            override fun onFailure(es: EventSource, t: Throwable?, response: Response?) {
                if (stopped || es === replacedSource) return
                // okhttp-sse reports a successful reply that isn't text/event-stream here, without
                // onOpen: it takes onOpen's plain-JSON fallback, not the error path.
                if (response?.isSuccessful == true && response.header("Content-Type")?.contains("text/event-stream", true) != true) {
                    onOpen(es, response)
                    return
                }
                val bodySnippet = response?.let {
                    // peekBody copies up to 1 MiB without consuming the body. Any failure yields
                    // null, and the body check is then skipped.
                    runCatching { it.peekBody(1024 * 1024).string() }.getOrNull()
                }

                val isAuth401FromResponse = (response?.code == 401)
                val isAuth401FromBody = (bodySnippet?.contains("\"code\":401") == true)

                // If the refresh fails, control falls through to the Error-plus-fallback path
                // instead of stopping.
                if (isAuth401FromResponse || isAuth401FromBody) {
                    if (tryRefreshAndReconnect(es)) return
                }

                // Error is sent before the fallback, so a collector can see Error followed by
                // NormalResult and Done.
                trySend(ChatResultEvent.Error("SSE failed: ${t?.message ?: "unknown"}"))
                runCatching { es.cancel() }

                val normalResp = try {
                    baseClient.newCall(buildNormalRequest(bodyJson)).execute()
                } catch (e: Exception) {
                    trySend(ChatResultEvent.Error("normal request failed: ${e.message}"))
                    close()
                    return
                }

                handleNormalOnce(normalResp)
                close()
            }
        }

        // 初次连接
        es = connect()

        awaitClose {
            stopped = true
            runCatching { es?.cancel() }
        }
    }.buffer(Channel.UNLIMITED)

    private fun buildSseRequest(bodyJson: String): Request {
        // A null token becomes an empty Authorization header. The value is sent as is, and
        // tenant-id is fixed at "1".
        val token = accessTokenProvider() ?: ""
        return Request.Builder()
            .url(endpoint)
            .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Authorization", token)
            .header("tenant-id", "1")
            .header("Accept", "text/event-stream")
            .build()
    }

    /**
     * Same URL, body and headers as the SSE request, except Accept asks for JSON.
     */
    private fun buildNormalRequest(bodyJson: String): Request {
        Log.i(TAG, "[NORMAL] Building normal request...")
        val token = accessTokenProvider() ?: ""
        return Request.Builder()
            .url(endpoint)
            .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Authorization", token)
            .header("tenant-id", "1")
            .header("Accept", "application/json")
            .build()
    }

    /**
     * 普通 JSON 模式：解析 ApiEnvelope<SeCompletesNormalData>
     */
    private fun ProducerScope<ChatResultEvent>.handleNormalOnce(respIn: Response) {
        // use closes the response on every return path, including the early ones.
        respIn.use { resp ->
            val text = resp.body?.string().orEmpty()

            // A non-2xx status emits only Error with no Done. The caller's close() then ends the
            // flow.
            if (!resp.isSuccessful) {
                trySend(ChatResultEvent.Error("HTTP ${resp.code}"))
                return
            }

            try {
                val type = object : TypeToken<ApiEnvelope<SeCompletesNormalData>>() {}.type
                val env: ApiEnvelope<SeCompletesNormalData> = gson.fromJson(text, type)
                // Code 0 emits Done even when data is null. Any other code emits Error, then Done.
                if (env.code == 0) {
                    env.data?.let {
                        Log.i(TAG, "[NORMAL] 触发了发送普通文本")
                        trySend(ChatResultEvent.NormalResult(it.flag, it.script))
                    } ?: run {
                        Log.w(TAG, "[NORMAL] data is null")
                    }
                    trySend(ChatResultEvent.Done(null))
                } else {
                    trySend(ChatResultEvent.Error("API error code=${env.code} msg=${env.msg.orEmpty()}"))
                    trySend(ChatResultEvent.Done(null))
                }
            } catch (e: Exception) {
                // A malformed body emits Error only, with no Done.
                trySend(ChatResultEvent.Error("parse normal JSON failed: ${e.message}"))
            }
        }
    }
}
