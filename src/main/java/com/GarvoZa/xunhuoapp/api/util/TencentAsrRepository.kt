/*
 * Sends a local recording to Tencent Cloud's SentenceRecognition ASR API in one blocking call and
 * returns the recognized text. The file is read whole and Base64-encoded into a request. The
 * request is serialized to JSON with the shared Gson, signed via TencentSignV3 and posted with
 * OkHttp on the calling thread. Exceptions thrown by any step are caught by runCatching and come
 * back as a failed Result.
 */
package com.GarvoZa.xunhuoapp.api.util

import android.util.Base64
import com.GarvoZa.xunhuoapp.utils.TencentSignV3
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val gson = Gson()
private val JSON = "application/json; charset=utf-8".toMediaType()

class TencentAsrRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    // 腾讯云凭证
    private val host = "asr.tencentcloudapi.com"
    private val ver = "2019-06-14"
    private val region = "ap-shanghai"
    private val sid = "YOUR_SECRET_ID"
    private val skey = "YOUR_SECRET_KEY"

    private val engine = "16k_zh"

    /**
     * 同步识别本地文件
     * @param file 本地录音文件
     */
    fun recognizeFileBlocking(file: File): Result<String> = runCatching {
        val bytes = file.readBytes()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // The voice format comes from the lower-cased file suffix, so "rec.WAV" is sent as "wav";
        // a file with no extension is sent as "m4a".
        val ext = file.extension.lowercase().ifBlank { "m4a" }

        val req = SentenceRecognitionReq(
            EngSerViceType = engine,
            VoiceFormat = ext,
            SourceType = 1,                       // 1: Base64
            Data = base64,
            DataLen = bytes.size,
            0, 0, 0, 0, 1
        )

        val payload = gson.toJson(req)
        // The signer takes whole seconds, so the milliseconds are divided by 1000 and truncated.
        val ts = System.currentTimeMillis() / 1000

        val headers = TencentSignV3.buildHeaders(
            jsonPayload = payload,
            secretId = sid, secretKey = skey,
            service = "asr", host = host,
            action = "SentenceRecognition",
            version = ver, timestampSec = ts,
            region = region
        )

        val httpReq = Request.Builder()
            .url(com.GarvoZa.xunhuoapp.api.ServerHost.url("https://$host"))
            .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
            .post(payload.toRequestBody(JSON))
            .build()

        client.newCall(httpReq).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A non-2xx status becomes an exception that carries the code and body, which
            // runCatching turns into a failure.
            if (!resp.isSuccessful) throw RuntimeException("ASR HTTP ${resp.code}: $body")
            val parsed = gson.fromJson(body, SentenceRecognitionResp::class.java)
            // A missing Response or Result gives an empty string, not a failure.
            return@use parsed?.Response?.Result ?: ""
        }
    }
}
