/*
 * Streams text-to-speech audio over server-sent events. A JSON POST opens an EventSource, and each
 * data line is decoded from hex or Base64 into audio bytes. Each decoded chunk is emitted as a
 * Chunk and also collected; when the stream closes, the collected bytes go to a temp .wav file
 * emitted as Done. A 401 in the handshake, in event data or in a failed response triggers one
 * synchronous token refresh and a reconnect with the same listener. Callbacks from the cancelled
 * connection are then ignored through the superseded reference.
 */
package com.GarvoZa.xunhuoapp.api.chat

import android.util.Base64
import android.util.Log
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.auth.MemberAuthApi
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.runBlocking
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

class TextToVoiceStreamRepository(private val baseUrl: String) {
    private val gson = Gson()
    /**
     * A read timeout of 0 means OkHttp never times out between reads, so a long stream with gaps
     * between events is not cut off.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ✅ 同步刷新（在 SSE 回调线程用）
    private fun refreshToken(): String? {
        // With no stored refresh token no request is made, and null tells the caller the refresh
        // failed.
        val refresh = AuthTokenProvider.refreshToken ?: return null
        return try {
            val api = Retrofit.Builder()
                .baseUrl(com.GarvoZa.xunhuoapp.api.ServerHost.url("https://auth.example/app/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MemberAuthApi::class.java)

            // runBlocking holds the SSE callback thread until the suspend call returns, so the new
            // tokens are stored before the caller rebuilds the request.
            val resp = runBlocking { api.refreshToken(refresh) }
            val data = resp.data
            // Both tokens are replaced only when code is 0 and data is present; otherwise they
            // stay unchanged and null is returned.
            if (resp.code == 0 && data != null) {
                AuthTokenProvider.accessToken = data.accessToken
                AuthTokenProvider.refreshToken = data.refreshToken
                data.accessToken
            } else null
        } catch (e: Exception) {
            // Any exception is turned into null, so the caller treats it the same as a refused
            // refresh.
            e.printStackTrace(); null
        }
    }

    fun streamTextToVoice(content: String): Flow<VoiceStreamEvent> = callbackFlow {
        // Collects decoded audio for the whole flow so onClosed can write it out in one file.
        val byteOut = ByteArrayOutputStream()
        val factory = EventSources.createFactory(client)
        var es: EventSource? = null

        // 同一请求 401 只重试一次
        var retriedOnce = false
        // 重试时被取消的旧连接，其后续回调（事件、结束、失败）都不应影响新连接
        var superseded: EventSource? = null

        // 统一建立 EventSource 的方法（首次与重试用同一套）
        fun buildEventSource(listener: EventSourceListener): EventSource {
            val bodyJson = gson.toJson(TextToVoiceDTO(content = content))   // Gson 转成 JSON 字符串
            Log.i("TTS-REQ", "发送文本: $bodyJson")
            val req = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/app-api/chat/v1/textToVideo_se")
                .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))

                .header("Authorization",  AuthTokenProvider.accessToken ?: "") // 可为空
                .header("tenant-id", "1".toString())
                .build()
            return factory.newEventSource(req, listener)
        }


        fun tryRefreshAndReconnect(listener: EventSourceListener, eventSource: EventSource): Boolean {
            if (retriedOnce) return false // 已经重试过一次，不再重试
            // The lock makes concurrent callbacks that also lock this object refresh and reconnect
            // one at a time.
            synchronized(AuthTokenProvider) {
                if (refreshToken() == null) return false
                retriedOnce = true
                // The old source is marked before it is cancelled, so its later onClosed or
                // onFailure returns early instead of emitting Done or Error and closing the flow.
                superseded = eventSource
                runCatching { eventSource.cancel() }
                // Reusing the same listener sends the new connection's callbacks through this
                // logic with retriedOnce already true.
                es = buildEventSource(listener)
            }
            return true
        }

        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                // Keeps es on the live source so awaitClose cancels the right one.
                es = eventSource
                if (response.code == 401) {
                    if (!tryRefreshAndReconnect(this, eventSource)) {
                        trySend(VoiceStreamEvent.Error("SSE 握手 401 且刷新失败"))
                        runCatching { eventSource.cancel() }
                        close()
                    }
                }
            }

            override fun onEvent(es: EventSource, id: String?, type: String?, data: String) {
                if (es === superseded) return
                // 有些服务把错误状态写进 data，如 {"code":401,...}
                if (!retriedOnce && data.contains("\"code\":401")) {
                    if (!tryRefreshAndReconnect(this, es)) {
                        trySend(VoiceStreamEvent.Error("SSE 数据 401 且刷新失败"))
                        runCatching { es.cancel() }
                        close()
                    }
                    return
                }

                // 数据为十六进制或 Base64 编码的音频片段
                val clean = data.trim()
                if (clean.isEmpty()) return
                try {
                    // Even-length strings made only of hex digits are read as hex, for example
                    // "0aFF" gives 0x0A, 0xFF; any other string goes to Base64.
                    val bytes = if (isHexPayload(clean)) hexToByteArray(clean)
                    else Base64.decode(clean, Base64.DEFAULT)
                    byteOut.write(bytes)
                    trySend(VoiceStreamEvent.Chunk(bytes))
                } catch (e: Exception) {
                    // A chunk that fails to decode emits an Error but leaves the stream open.
                    trySend(VoiceStreamEvent.Error("解码失败: ${e.message}"))
                }
            }

            override fun onClosed(es: EventSource) {
                if (es === superseded) return
                val wav = File.createTempFile("tts_", ".wav").apply { writeBytes(byteOut.toByteArray()) }
                trySend(VoiceStreamEvent.Done(wav))
                close()
            }

            override fun onFailure(es: EventSource, t: Throwable?, resp: Response?) {
                if (es === superseded) return
                // peekBody reads up to 1024 bytes without consuming the body; a read failure
                // yields null.
                val bodyStr = resp?.let { r -> runCatching { r.peekBody(1024).string() }.getOrNull() }
                if (resp?.code == 401 || bodyStr?.contains("\"code\":401") == true) {
                    // Returns only when a reconnect started; otherwise it falls through and
                    // reports the failure.
                    if (tryRefreshAndReconnect(this, es)) return
                }
                trySend(VoiceStreamEvent.Error("SSE 失败: ${t?.message ?: "未知错误"}"))
                runCatching { es.cancel() }
                close()
            }
        }

        // 第一次发起
        es = buildEventSource(listener)

        // 清理
        awaitClose { runCatching { es?.cancel() } }
    }.buffer(Channel.UNLIMITED)

    /**
     * An empty string is rejected, so every accepted string has at least one byte pair.
     */
    private fun isHexPayload(s: String): Boolean =
        s.length % 2 == 0 && s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    private fun hexToByteArray(s: String): ByteArray {
        // Relies on isHexPayload having checked for even length; an odd length would read past the
        // end at s[i + 1].
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < s.length) {
            val hi = Character.digit(s[i], 16)
            val lo = Character.digit(s[i + 1], 16)
            // For example, "a3" gives hi 10 and lo 3, which makes 0xA3 = 163, stored by toByte as
            // -93.
            out[i / 2] = ((hi shl 4) or lo).toByte()
            i += 2
        }
        return out
    }
}
