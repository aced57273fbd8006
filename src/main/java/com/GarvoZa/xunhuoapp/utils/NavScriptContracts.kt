package com.GarvoZa.xunhuoapp.utils

/**
 * xk://nav 路由脚本契约
 * 约定（query 风格）：
 * - xk://nav?route=profile&singleTop=1&clearBack=0
 * - xk://nav?route=chat&sessionId=1
 */
object NavScriptContracts {
    /**
     * Senders and readers of the script must agree on this key string.
     */
    const val EXTRA_DEEPLINK = "nav.deeplink"
}
