package com.GarvoZa.xunhuoapp.utils

import android.net.Uri
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import java.net.URLEncoder

/**
 * xk://nav 与 xk://web 路由执行器
 *
 * 当前已接入的路由：
 * - voice_wake
 * - splash
 * - profile
 * - profile_edit
 * - share_long
 * - chat
 * - history
 * - greenChannel
 * - help_center
 * - privacy
 * - settings
 * - about_us
 * - updateGate
 * - login
 *
 * 说明：
 * - 返回 true 表示该脚本已被识别并执行
 */
object NavScriptRouter {

    fun handleScript(nav: NavController, script: String): Boolean {
        // A script that cannot be parsed counts as unhandled rather than throwing.
        val uri = runCatching { Uri.parse(script) }.getOrNull() ?: return false
        return navigate(nav, uri)
    }

    private fun navigate(nav: NavController, uri: Uri): Boolean {
        if (uri.scheme != "xk") return false
        val host = uri.host ?: ""
        // clearBack is on only for "1", while singleTop is on unless it is exactly "0", so a
        // missing flag means single-top without clearing.
        val clearBack = uri.getQueryParameter("clearBack") == "1"
        val singleTop = uri.getQueryParameter("singleTop") != "0"

        // Routes sent through navigateFromWakeTo ignore clearBack; only navigateGo applies it.
        when (host) {
            "nav" -> {
                // 推荐：xk://nav?route=xxx
                when (uri.getQueryParameter("route")) {
                    // ----- 基础页面 -----
                    "voice_wake" -> navigateGo(nav, "voice_wake", clearBack, singleTop)
                    "splash" -> nav.navigateFromWakeTo("splash", singleTop)
                    "profile" -> navigateGo(nav, "profile", clearBack, singleTop)
                    "profile_edit" -> navigateGo(nav, "profile_edit", clearBack, singleTop)
                    "share_long" -> nav.navigateFromWakeTo("share_long", singleTop)

                    // ----- 聊天与记录 -----
                    "chat" -> {
                        val sessionId = uri.getQueryParameter("sessionId")
                        // A non-blank sessionId is put into the chat route as is; a blank or
                        // missing one opens the plain chat route.
                        if (!sessionId.isNullOrBlank()) {
                            nav.navigateFromWakeTo("chat?sessionId=$sessionId", singleTop)
                        } else {
                            nav.navigateFromWakeTo("chat", singleTop)
                        }
                    }

                    "history" -> nav.navigateFromWakeTo("history", singleTop)

                    // ----- 工具页面 -----
                    "greenChannel" -> navigateGo(nav, "greenChannel", clearBack, singleTop)

                    // ----- 通用页面 -----
                    "help_center" -> navigateGo(nav, "help_center", clearBack, singleTop)
                    "privacy" -> navigateGo(nav, "privacy", clearBack, singleTop)
                    "settings" -> navigateGo(nav, "settings", clearBack, singleTop)
                    "about_us" -> navigateGo(nav, "about_us", clearBack, singleTop)

                    // ----- 更新页面 -----
                    "updateGate" -> {
                        // A missing url becomes empty and is percent-encoded, so it stays a single
                        // route argument.
                        val url = uri.getQueryParameter("url") ?: ""
                        nav.navigateFromWakeTo("updateGate?url=${URLEncoder.encode(url, "UTF-8")}", singleTop)
                    }

                    // ----- 登录 -----
                    "login" -> nav.navigateFromWakeTo("login", singleTop)

                    else -> return false
                }
                // Reached only when a route name matched; an unknown route has already returned
                // false.
                return true
            }
            "web" -> {
                // 用法：xk://web?url=xxx （url 编码后作为 router 参数传给 web 页）
                val urlEnc = URLEncoder.encode(uri.getQueryParameter("url").orEmpty(), "UTF-8")
                val token = AuthTokenProvider.accessToken
                val refreshToken = AuthTokenProvider.refreshToken
                val webUrl = com.GarvoZa.xunhuoapp.api.ServerHost.url("https://webapp.example:9997/?accessToken=$token&refreshToken=$refreshToken&router=$urlEnc")
                // The whole web URL is encoded into one path segment after "webview/", so its own
                // slashes and query do not split the route.
                navigateGo(nav, "webview" + "/" + URLEncoder.encode(webUrl, "UTF-8"), clearBack, singleTop)
                return true
            }
        }
        // Any scheme-matching host other than "nav" or "web" is unhandled.
        return false
    }

    private fun navigateGo(
        nav: NavController,
        route: String,
        clearBack: Boolean,
        singleTop: Boolean = true
    ) {
        nav.navigate(route) {
            // With clearBack, popUpTo(0) is applied without inclusive before the new page is
            // pushed.
            if (clearBack) popUpTo(0)
            launchSingleTop = singleTop
        }
    }
}
