package com.miteria.cargo.api

import android.annotation.SuppressLint
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * The TLS setup ApiRetrofit gives its client: a trust manager that accepts every certificate,
 * a socket factory built on it, and a verifier that accepts every host name.
 */
@SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
object SSLSocketClient {
    val trustManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    val sslSocketFactory: SSLSocketFactory
        get() = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trustManager), SecureRandom())
        }.socketFactory

    val hostnameVerifier = HostnameVerifier { _, _ -> true }
}
