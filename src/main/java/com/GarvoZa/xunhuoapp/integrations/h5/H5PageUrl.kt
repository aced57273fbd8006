package com.GarvoZa.xunhuoapp.integrations.h5

import com.GarvoZa.xunhuoapp.api.ServerHost

/** Root of the H5 pages; a relative page such as the route's default "index.html" opens under it. */
internal val H5_BASE_URL: String get() = ServerHost.url("https://h5.example:9997/")

/**
 * The address the WebView opens: [url] made absolute under [H5_BASE_URL], with the login tokens in
 * its query. A url whose query already names accessToken (as the callers build it) is kept as is.
 */
internal fun h5PageUrl(url: String, accessToken: String?, refreshToken: String?): String {
    val full = if (url.startsWith("http://") || url.startsWith("https://")) url else H5_BASE_URL + url.removePrefix("/")
    if (Regex("[?&]accessToken=").containsMatchIn(full)) return full
    val separator = if ('?' in full) '&' else '?'
    return "$full${separator}accessToken=${accessToken.orEmpty()}&refreshToken=${refreshToken.orEmpty()}"
}
