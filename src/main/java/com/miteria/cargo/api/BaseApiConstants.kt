/*
 * Abstract lookup table for an API client: a default host, host and path lookups by key used while
 * intercepting, and extra interceptors (none by default).
 */
package com.miteria.cargo.api

import okhttp3.Interceptor

abstract class BaseApiConstants {

    abstract fun getDefaultHost(): String;

    /**
     * 根据ht(hostKey)获取host，拦截时使用；请求未带ht时传空字符串
     *
     * @param hostKey
     */
    abstract fun getHost(hostKey: String): String;

    /**
     * 根据pt(apiKey)获取请求路径，拦截时使用
     *
     * @param apiKey
     */
    abstract fun getApi(apiKey: String): String;

    open fun getInterceptors(): List<Interceptor> {
        return ArrayList<Interceptor>();
    }
}
