/*
 * Holds the app's single OkHttp client, the Retrofit instance built on it, and one lazily created
 * service proxy per API interface. Every service comes from the shared Retrofit, so every call
 * passes through the same interceptor chain and Gson conversion. Nothing is built until first
 * access, and Kotlin's default lazy is synchronized, so concurrent first readers share one
 * instance.
 */
package com.GarvoZa.xunhuoapp.api

import com.GarvoZa.xunhuoapp.api.auth.MemberAuthApi
import com.GarvoZa.xunhuoapp.api.auth.MemberUserApi
import com.GarvoZa.xunhuoapp.api.chat.ChangeAvatarApi
import com.GarvoZa.xunhuoapp.api.home.HomeApi
import com.GarvoZa.xunhuoapp.api.set.SystemAppConfigApi
import com.GarvoZa.xunhuoapp.api.trade.TradeOrderApi
import com.GarvoZa.xunhuoapp.api.util.FileApi
import com.GarvoZa.xunhuoapp.api.util.SystemAppVersionApi
import com.GarvoZa.xunhuoapp.start.hotfix.SystemAppPatchApi

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 统一的 Retrofit + OkHttp 客户端管理类
 */
object ApiClient {

    val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            // Bodies are not logged, and the token header is masked.
            redactHeader("Authorization")
        }

        // Application interceptors run in the order added: the catch-all wraps everything, then
        // the release path fix, then the token header and 401 retry, with logging innermost so it
        // logs the headers as finally sent.
        OkHttpClient.Builder()
            // 最外层兜底：处理链路上无法被其它 Interceptor 捕获的 Throwable
            .addInterceptor(safeNetworkInterceptor)
            .addInterceptor(urlFixInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The base URL goes through ServerHost.url; refreshToken in ApiClientKt builds its own
     * Retrofit from the same call, so the two should stay in step.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ServerHost.url("https://api.service.example/app/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val authApi: MemberAuthApi by lazy {
        retrofit.create(MemberAuthApi::class.java)
    }

    val fileApi: FileApi by lazy {
        retrofit.create(FileApi::class.java)
    }

    val versionApi: SystemAppVersionApi by lazy {
        retrofit.create(SystemAppVersionApi::class.java)
    }

    val appPatchApi: SystemAppPatchApi by lazy {
        retrofit.create(SystemAppPatchApi::class.java)
    }

    val homeApi: HomeApi by lazy {
        retrofit.create(HomeApi::class.java)
    }

    val memberUserApi: MemberUserApi by lazy {
        retrofit.create(MemberUserApi::class.java)
    }

    val systemAppConfigApi: SystemAppConfigApi by lazy {
        retrofit.create(SystemAppConfigApi::class.java)
    }

    val changeAvatarApi: ChangeAvatarApi by lazy {
        retrofit.create(ChangeAvatarApi::class.java)
    }

    val tradeOrderApi: TradeOrderApi by lazy {
        retrofit.create(TradeOrderApi::class.java)
    }

    val feedbackApi: FeedbackApi by lazy {
        retrofit.create(FeedbackApi::class.java)
    }
}
