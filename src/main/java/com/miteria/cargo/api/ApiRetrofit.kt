package com.miteria.cargo.api

import android.util.SparseArray

import com.GarvoZa.xunhuoapp.BuildConfig
import com.miteria.cargo.utils.LLog

import java.net.Proxy
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * retrofit+rxjava
 * 此处的请求是pt(pathKey)、ht(hostKey)全局拦截器
 */
class ApiRetrofit private constructor(host: String, interceptors: List<Interceptor>?) {
    private val mRetrofit: Retrofit
    /**
     * Holds the first service created by getService; later calls return that same object, whatever
     * class they pass.
     */
    private var obj: Any? = null;

    init {
        // All three timeouts use DEFAULT_TIME, 300 seconds, the proxy is bypassed, and TLS and
        // hostname checks come from SSLSocketClient. The first interceptor adds its two headers to
        // the response after the call returns, not to the outgoing request.
        val retrofitBuilder: OkHttpClient.Builder = OkHttpClient()
            .newBuilder()
            .proxy(Proxy.NO_PROXY)
            .readTimeout(DEFAULT_TIME, TimeUnit.SECONDS)
            .connectTimeout(DEFAULT_TIME, TimeUnit.SECONDS)
            .callTimeout(DEFAULT_TIME, TimeUnit.SECONDS)
            .sslSocketFactory(SSLSocketClient.sslSocketFactory, SSLSocketClient.trustManager)
            .hostnameVerifier(SSLSocketClient.hostnameVerifier)
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request()).newBuilder().addHeader("Content-Type", "application/json").addHeader("keep-alive", "close").build()
            })
            .addInterceptor(hostInterceptor())
        // Caller interceptors are added after hostInterceptor, so they see the rewritten URL.
        if (interceptors != null) {
            for (it in interceptors) {
                retrofitBuilder.addInterceptor(it)
            }
        }
        // Logging is added last, so it records the request as finally sent after every rewrite.
        if (BuildConfig.isDev) {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLogger());
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY;
            retrofitBuilder.addInterceptor(loggingInterceptor);
        }
        val okHttpClient: OkHttpClient = retrofitBuilder.build()
        // host must be a valid URL for baseUrl or building throws; the api getter catches that and
        // returns null.
        val builder: Retrofit.Builder = Retrofit.Builder()
                .baseUrl(host)
                .client(okHttpClient)
                .addConverterFactory(StringConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        mRetrofit = builder.build()
    }

    private fun hostInterceptor(): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                var request: Request = chain.request();
                var url: HttpUrl = request.url;
                var hostValues: List<String> = request.headers(HOST);
                var keyValues: List<String> = request.headers(PATH_KEY);
                val builder: Request.Builder = request.newBuilder();
                // Requests with neither header pass through untouched.
                if ((hostValues.isEmpty()) && (keyValues.isEmpty())) {
                    return chain.proceed(request);
                }
                // Both marker headers are stripped from the copy so a rewritten request never
                // sends them to the server.
                builder.removeHeader(HOST);
                builder.removeHeader(PATH_KEY)
                var apiConstants: BaseApiConstants? = sApiConstants
                var newHost: String? = null
                if (hostValues.isNotEmpty()) {
                    newHost = hostValues.get(0)
                    // A value without a scheme is treated as a key for getHost; without constants
                    // the host stays unresolved.
                    if ((!newHost.startsWith("http://") && (!newHost.startsWith("https://")))) {
                        if (apiConstants != null) {
                            newHost = apiConstants.getHost(newHost)
                        } else {
                            newHost = null
                        }
                    }
                } else if (apiConstants != null) {
                    // With only pt present, the host comes from getHost with an empty key.
                    newHost = apiConstants.getHost("")
                }
                var path: String? = ""
                // A pt key is resolved only when constants exist; otherwise path stays empty and
                // the original path is kept.
                if (keyValues.isNotEmpty() && apiConstants != null) {
                    path = apiConstants.getApi(keyValues[0])
                }
                // If no host could be resolved or it does not parse as a URL, the original
                // request, marker headers included, is sent unchanged.
                if ((newHost == null || newHost.length == 0)) {
                    return chain.proceed(request);
                }
                val newBaseUrl: HttpUrl = newHost.toHttpUrlOrNull() ?: return chain.proceed(request);
                // Only scheme, host and port are taken from the new base; any path on it is
                // ignored and the original query string is kept.
                var newFullUrl: HttpUrl.Builder = url.newBuilder().scheme(newBaseUrl.scheme).host(newBaseUrl.host).port(newBaseUrl.port);
                // encodedPath expects an already encoded path beginning with a slash.
                if ((path != null) && (path.length != 0)) {
                    newFullUrl.encodedPath(path)
                }
                return chain.proceed(builder.url(newFullUrl.build()).build());
            }
        }
    }

    fun <T> getService(clazz: Class<T>): T {
        if (obj == null) {
            obj = mRetrofit.create(clazz)
        }
        return obj as T
    }

    //日志打印
    class HttpLogger : HttpLoggingInterceptor.Logger {
        /**
         * Each log line is URL-decoded first, keeping the raw text if decoding fails, then has
         * unicode escapes expanded before going to LLog under the tag Api.
         */
        override fun log(message: String) {
            var msg: String = message;
            try {
                msg = URLDecoder.decode(msg);
            } catch (ignored: Throwable) {
            }
            try {
                LLog.d("Api", convertUnicodeToCh(msg));
            } catch (e: Throwable) {
                e.printStackTrace();
            }
        }

        private fun convertUnicodeToCh(str: String): String {
            var text: String = str
            try {
                val pBorder = Pattern.compile("(\\\\u(\\w{4}))");
                val m: Matcher = pBorder.matcher(text);
                while (m.find()) { // unicode字符串
                    val c: String = m.group(1) ?: continue; // 完整的unicode转义, 如: “\\u9e4f”
                    val ch: String = m.group(2) ?: continue;
                    // A match that is not valid hex makes toInt throw; the catch then returns the
                    // text converted so far.
                    text = text.replace(c, (ch.toInt(16).toChar()).toString())
                }
            } catch (ex: Throwable) {

            }
            return text;
        }
    }

    companion object {
        //通过header设置，单独的url和post ht(host)、pt(pathKey)
        const val PATH_KEY: String = "pt";
        const val HOST: String = "ht";
        private const val DEFAULT_HOST: String = "http://api.example/";
        /**
         * Set only through setHostConstants; the api getter and hostInterceptor read it at call
         * time, so a later change also alters routing of an existing client.
         */
        private var sApiConstants: BaseApiConstants? = null;

        fun setHostConstants(baseApiConstants: BaseApiConstants) {
            // Replacing the cache forces the next api access to build a fresh client with the new
            // constants' host and interceptors.
            sRetrofitManager = SparseArray(1);
            sApiConstants = baseApiConstants
        }

        /**
         * Null until setHostConstants runs; holds at most the one client under key Int.MAX_VALUE.
         */
        private var sRetrofitManager: SparseArray<ApiRetrofit>? = null;
        const val DEFAULT_TIME: Long = 300L //超时时长，单位：秒

        /**
         * 获取缓存的ApiRetrofit
         *
         * @throws NullPointerException 未调用setHostConstants时
         */
        val api: ApiRetrofit?
            get() {
                // Calling before setHostConstants throws instead of returning null.
                if (sApiConstants == null) {
                    throw java.lang.NullPointerException("Please call method setHostConstants");
                }
                var apiRetrofit: ApiRetrofit? = null
                try {
                    // An empty default host falls back to DEFAULT_HOST passed through
                    // ServerHost.url.
                    var host: String = sApiConstants?.getDefaultHost() ?: "";
                    if (host.isNullOrEmpty()) {
                        host = com.GarvoZa.xunhuoapp.api.ServerHost.url(DEFAULT_HOST);
                    }
                    if (sRetrofitManager != null) {
                        apiRetrofit = sRetrofitManager!!.get(Int.MAX_VALUE);
                    }
                    if (apiRetrofit == null) {
                        // A client is created once and cached; if host is empty none is made and
                        // null is returned.
                        if (host.length > 0) apiRetrofit = ApiRetrofit(host, sApiConstants?.getInterceptors()).also { sRetrofitManager?.put(Int.MAX_VALUE, it); } else LLog.v("Api", "host is null");
                    }
                    return apiRetrofit;
                } catch (e: Throwable) {
                    LLog.v("Api", "create ApiRetrofit failed: $e");
                    e.printStackTrace();
                    return apiRetrofit;
                }
            }
    }
}
