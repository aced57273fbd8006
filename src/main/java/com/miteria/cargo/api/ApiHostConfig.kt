/*
 * Supplies the base host for API requests and an OkHttp interceptor that adds a shared set of
 * parameters to every call. The host is chosen by a boolean "test" flag in the app's preferences.
 * The interceptor builds the common parameters, reading the stored user id each time. For POST it
 * merges the request's own form fields or named multipart fields into those parameters and
 * rebuilds the body. For every other method it appends the parameters to the query string.
 */
package com.miteria.cargo.api

import androidx.datastore.preferences.core.longPreferencesKey
import com.GarvoZa.xunhuoapp.auth.authDataStore
import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.core.currentTimeMillisGMT8
import com.miteria.cargo.extensions.spf
import com.miteria.cargo.utils.Util
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okio.Buffer

/**
 * API Host 配置
 */
class ApiHostConfig : BaseApiConstants() {
    /**
     * hostKey is ignored, so every key gets the same host. It is the test host only when the
     * "test" preference is true (it defaults to false), otherwise the release host. getDefaultHost
     * repeats this choice.
     */
    override fun getHost(hostKey: String): String {
        return if (ServiceLocator.context.spf().getBoolean("test", false)) {
            com.GarvoZa.xunhuoapp.api.ServerHost.url("https://test-api.example/")
        } else {
            com.GarvoZa.xunhuoapp.api.ServerHost.url("https://api.example/")
        }
    }

    override fun getApi(apiKey: String): String {
        return ""
    }

    override fun getDefaultHost(): String {
        return if (ServiceLocator.context.spf().getBoolean("test", false)) {
            com.GarvoZa.xunhuoapp.api.ServerHost.url("https://test-api.example/")
        } else {
            com.GarvoZa.xunhuoapp.api.ServerHost.url("https://api.example/")
        }
    }

    /**
     * Reads the first value the auth DataStore emits; an absent user_id yields 0, which the
     * interceptor treats as no user.
     */
    private suspend fun getUserId(): Long {
        val key = longPreferencesKey("user_id")
        return ServiceLocator.context.authDataStore.data.first()[key] ?: 0L
    }

    /**
     * 获取请求拦截器
     */
    override fun getInterceptors(): MutableList<Interceptor> {
        // Returns a single interceptor. Each request builds a fresh parameter map, so the ticket
        // and user id are read again for every call.
        return mutableListOf(Interceptor { chain ->
            val request = chain.request()
            val method = request.method
            val commonParam = hashMapOf<String, String>().apply {
                val androidId = Util.getAndroidId().uppercase()
                // ticket is the decimal string of currentTimeMillisGMT8(), and imei carries the
                // upper-cased value of Util.getAndroidId().
                put("ticket", currentTimeMillisGMT8().toString())
                put("v", "23000")
                put("version", "2.3.0.0")
                put("imei", androidId)
                // runBlocking holds the OkHttp thread running this request until the DataStore
                // read finishes; userid is only sent when the stored id is above 0.
                val userId = runBlocking { getUserId() }
                if (userId > 0) {
                    put("userid", userId.toString())
                }
            }
            val newBuilder = request.newBuilder()

            // Only POST has its body rewritten; every other method, including one that carries a
            // body, takes the query-string branch below.
            if (method == "POST") {
                val body = request.body
                var multipartBody: MultipartBody? = null
                if (body is MultipartBody) {
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    body.parts.forEach { part ->
                        // 只保留有头部且不是命名表单字段的部分，命名字段并入公共参数
                        var skipPart = true
                        // A part without headers leaves skipPart true, so it is not copied into
                        // the new body.
                        part.headers?.run {
                            // The first header value form-data; name="phone" becomes ["form-data",
                            // "name=phone"] once spaces and quotes are stripped. That is size 2,
                            // so the body is read as UTF-8 into commonParam and the part is
                            // dropped. A file part such as form-data; name="img"; filename="a.jpg"
                            // splits into 3 and is kept.
                            value(0).replace(" ", "").replace("\"", "").split(";").run {
                                if (size == 2) {
                                    val paramName = get(1).split("=")
                                    if (paramName.size > 1) {
                                        val name = paramName[1]
                                        val buffer = Buffer()
                                        part.body.writeTo(buffer)
                                        val value = buffer.readUtf8()
                                        // Common entries win: a request field named v or userid
                                        // cannot replace the value already set above.
                                        if (!commonParam.containsKey(name)) {
                                            commonParam[name] = value
                                        }
                                    }
                                } else {
                                    skipPart = false
                                }
                            }
                        }
                        if (!skipPart) {
                            builder.addPart(part)
                        }
                    }
                    // MultipartBody.Builder.build throws when no part was added, for example when
                    // every part was a named field. runCatching turns that into null, so the
                    // request falls back to a plain form body.
                    multipartBody = kotlin.runCatching { builder.build() }.getOrNull()
                } else if (body is FormBody) {
                    (0 until body.size).forEach { i ->
                        val name = body.name(i)
                        val value = body.value(i)
                        if (!commonParam.containsKey(name)) {
                            commonParam[name] = value
                        }
                    }
                }
                commonParam.toSortedMap(compareBy<String> { it })
                // When file parts remain, the common and merged fields are appended to them as
                // form-data parts; otherwise everything is sent as a url-encoded form. A POST body
                // that is neither multipart nor form, such as JSON, is replaced by a form holding
                // only commonParam.
                val postbody = if (multipartBody is MultipartBody) {
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    multipartBody.parts.forEach {
                        builder.addPart(it)
                    }
                    commonParam.forEach {
                        builder.addFormDataPart(it.key, it.value)
                    }
                    builder.build()
                } else {
                    val builder = FormBody.Builder()
                    commonParam.forEach {
                        // add encodes names and values for the form body.
                        builder.add(it.key, it.value)
                    }
                    builder.build()
                }
                chain.proceed(newBuilder.post(postbody).build())
            } else {
                val url = request.url
                val urlParams = ApiUtil.getUrlPramNameAndValue(url.toString())
                // Unlike POST, putAll lets the URL's own parameters overwrite common ones of the
                // same name, so a URL already holding v=1 keeps v=1.
                commonParam.putAll(urlParams)
                commonParam.toSortedMap(compareBy<String> { it })
                // The query is cut off before reparsing. If the remaining string cannot be parsed,
                // the request is sent unchanged without any common parameters.
                val pathSegments = url.toString().run {
                    if (this.indexOf("?") >= 0) {
                        this.substring(0, this.indexOf("?"))
                    } else this
                }.toHttpUrlOrNull()
                if (pathSegments != null) {
                    val build = url.newBuilder().apply {
                        scheme(pathSegments.scheme)
                        host(pathSegments.host)
                        port(pathSegments.port)
                        // Only the common parameters are added here, and setEncodedQueryParameter
                        // takes their text as already encoded.
                        commonParam.forEach {
                            // The request's own parameters stay as the URL encoded them.
                            if (it.key !in urlParams) setEncodedQueryParameter(it.key, it.value)
                        }
                    }.build()
                    chain.proceed(newBuilder.url(build).build())

                } else {
                    chain.proceed(request)
                }
            }
        })
    }
}
