/*
 * Defines the OkHttp interceptors that ApiClient chains. safeNetworkInterceptor turns transport
 * failures into a synthetic HTTP 200 JSON envelope with a negative code plus a toast, but rethrows
 * cancellations. authInterceptor attaches the stored token, buffers successful bodies and, on a
 * 401 business code, refreshes the token under a lock and retries. urlFixInterceptor adds the /app
 * prefix on release builds.
 */
@file:JvmName("ApiClientKt")

package com.GarvoZa.xunhuoapp.api

import com.GarvoZa.xunhuoapp.BuildConfig
import com.GarvoZa.xunhuoapp.api.auth.MemberAuthApi

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络异常兜底拦截器：
 * - 请求被主动取消：原样抛出，交给上游协程/业务处理，避免误报“网络异常”。
 * - 超时：toast 提示并构造业务层 Response。
 * - 其它异常：toast 提示并构造业务层 Response。
 */
internal val safeNetworkInterceptor = Interceptor { chain ->
    try {
        chain.proceed(chain.request())
    } catch (throwable: Throwable) {
        // Checked before the timeout test, so a cancellation whose cause chain also holds a
        // timeout is still rethrown.
        if (throwable.isCanceledRequest()) {
            // 不吞取消异常，避免误报“网络异常，请稍后重试”
            throw throwable
        }
        if (throwable.hasTimeout()) {
            val message = "请求超时，请检查网络后重试"
            GlobalUiBus.toast(message)
            // Code -2 marks a timeout and -1 any other failure; callers get a normal 200 response
            // and read these from the JSON envelope.
            buildBizErrorResponse(chain = chain, code = -2, msg = message)
        } else {
            val message = "网络异常，请稍后重试"
            GlobalUiBus.toast(message)
            buildBizErrorResponse(chain = chain, code = -1, msg = message)
        }
    }
}

internal val authInterceptor = Interceptor { chain ->
    val originRequest = chain.request()
    val reqBuilder = originRequest.newBuilder()
    AuthTokenProvider.accessToken?.let { token ->
        reqBuilder.header("Authorization", token)
    }
    var response = chain.proceed(reqBuilder.build())

    if (response.isSuccessful) {
        val body = response.body
        // Reading the body consumes it, so every path below must rebuild the response with a fresh
        // body made from text.
        val text = body?.string().orEmpty()

        // Plain substring match on the raw JSON: "code":401 anywhere in the body, even nested,
        // triggers a refresh, while spaced forms like "code": 401 do not.
        if (text.contains("\"code\":401")) {

            response.close()

            // Only one thread refreshes at a time; a thread that waited on the lock still runs its
            // own refresh afterwards.
            synchronized(AuthTokenProvider) {

                val newToken =
                    refreshToken()

                if (newToken != null) {
                    // The retry builds on chain.request() and passes only through the later
                    // interceptors, so its body is not checked for 401 again.
                    response = chain.proceed(
                        chain.request()
                            .newBuilder()
                            .header("Authorization", newToken)
                            .build()
                    )
                } else {
                    // 刷新失败时把已读取的内容放回响应体
                    response = response.newBuilder()
                        .body(text.toResponseBody(body?.contentType()))
                        .build()
                }

            }

            return@Interceptor response
        }

        return@Interceptor response.newBuilder()
            .body(
                text.toResponseBody(
                    body?.contentType()
                )
            )
            .build()
    }

    response
}

private fun refreshToken():String?{

    // Returns null when no refresh token is stored, on a nonzero code, on missing data or on any
    // exception; only success updates both stored tokens.
    val refreshToken =
        AuthTokenProvider.refreshToken
            ?: return null

    return try{

        // A separate Retrofit without the shared client, so the refresh call skips these
        // interceptors and cannot re-enter authInterceptor.
        val api = Retrofit.Builder()
            .baseUrl(ServerHost.url("https://api.service.example/app/"))
            .addConverterFactory(
                GsonConverterFactory.create()
            )
            .build()
            .create(MemberAuthApi::class.java)

        val result = runBlocking{
            api.refreshToken(refreshToken)
        }

        val token = result.data

        if(result.code == 0 && token != null){

            AuthTokenProvider.accessToken =
                token.accessToken

            AuthTokenProvider.refreshToken =
                token.refreshToken

            token.accessToken

        }else null

    }catch(e:Exception){
        e.printStackTrace()
        null
    }
}

/**
 * Walks the cause chain, so a timeout wrapped inside another exception still counts.
 */
private fun Throwable.hasTimeout(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is SocketTimeoutException) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * 统一业务层错误响应构造
 */
private fun buildBizErrorResponse(
    chain: Interceptor.Chain,
    code: Int,
    msg: String
): Response {
    val json = """{"code":$code,"msg":"$msg","data":null}"""
    return Response.Builder()
        .request(chain.request())
        .protocol(Protocol.HTTP_1_1)
        .code(200)
        .message("OK")
        .body(json.toResponseBody("application/json; charset=utf-8".toMediaType()))
        .build()
}

/**
 * 判定当前异常链是否为“请求被主动取消”。
 * 对 OkHttp 取消常见形态：
 * - IOException("Canceled")
 * - kotlinx.coroutines.JobCancellationException（CancellationException 子类）
 */
private fun Throwable?.isCanceledRequest(): Boolean {
    // Example: IOException("Canceled") matches the first test, and an InterruptedIOException whose
    // message contains "canceled" matches the third.
    var current: Throwable? = this
    while (current != null) {
        if (current is IOException && current.message.equals("Canceled", ignoreCase = true)) {
            return true
        }
        if (current is CancellationException) {
            return true
        }
        if (current is InterruptedIOException && current.message?.contains("canceled", ignoreCase = true) == true) {
            return true
        }
        current = current.cause
    }
    return false
}

// 仅 release 构建补全 /app 路径前缀
internal val urlFixInterceptor = Interceptor { chain ->
    if (!BuildConfig.BUILD_TYPE.equals("release", ignoreCase = true)) {
        chain.proceed(chain.request())
    } else {
        val request = chain.request()
        val url = request.url

        // Example: /user/get becomes /app/user/get, while /app/user/get is sent as is.
        if (url.encodedPath.startsWith("/app/")) {
            chain.proceed(request)
        } else {
            val newUrl = url.newBuilder()
                .encodedPath("/app${url.encodedPath}")
                .build()

            val newRequest = request.newBuilder()
                .url(newUrl)
                .build()

            chain.proceed(newRequest)
        }
    }
}
