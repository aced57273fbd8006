package com.GarvoZa.xunhuoapp.api

/**
 * The one host setting: every URL the app names goes through [url]. Unset (as on a phone), a URL
 * stays as the code wrote it. Set (JVM system property `xunhuo.server`, e.g. "http://127.0.0.1:8080/",
 * which the launcher and the tests set to the stand-in server), each URL keeps its path and query
 * and takes the setting's scheme, host and port.
 */
object ServerHost {
    @JvmStatic
    fun url(url: String): String {
        val base = System.getProperty("xunhuo.server")?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return url
        val origin = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*").find(url) ?: return url
        return base + url.substring(origin.range.last + 1)
    }
}
