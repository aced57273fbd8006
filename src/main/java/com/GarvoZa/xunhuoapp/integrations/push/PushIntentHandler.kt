/*
 * Turns the JSON payload of a clicked push notification into navigation. computeRouterFromExtras
 * maps the template type and code to an H5 router path, or navigates natively itself and returns
 * null. handlePushIntentIfAny reads the payload from the launch Intent and opens a WebView route
 * carrying the tokens and the router. It then removes the push extras so the same Intent is not
 * acted on again.
 */
package com.GarvoZa.xunhuoapp.integrations.push

import android.content.Intent

import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.api.AuthTokenProvider

import java.net.URLEncoder

import org.json.JSONObject

/**
 * 推送点击：解析 Payload，按规则跳转 WebView
 */
object PushIntentHandler {

    /**
     * 从推送 extras 计算 router
     * 规则：
     * - type==3 且 templateCode 为指定两个之一：router=/pages/order/detail?id=orderId；orderId 为空 -> /pages/order/index
     * - type==5 且 templateCode 为指定两个之一：同上
     * - type==7：router=/pages/rewardPoints/index
     * - type==8：Native 跳转商品详情，返回 null
     * - 其余类型暂不处理（返回 null），不跳转
     */
    fun computeRouterFromExtras(obj: JSONObject, nav: NavHostController): String? {
        // "templateType" wins over "type", and "templateCode" wins over "code". When neither type
        // key exists, -1 matches no rule, so the result is null.
        val type = obj.optInt("templateType", obj.optInt("type", -1))
        val code = obj.optString("templateCode", obj.optString("code", ""))

        // 解析 expand 内的 orderId（支持 JSONObject/JSON 字符串/顶层字段）
        val expandStr = obj.opt("expand")
        // A malformed expand string throws in the JSONObject constructor. runCatching turns that
        // into null, so orderId falls back to the top-level field.
        val expandObj = runCatching {
            when (expandStr) {
                is JSONObject -> expandStr
                is String -> JSONObject(expandStr)
                else -> null
            }
        }.getOrNull()
        // Blank values count as missing. For example, expand {"orderId":""} with a top-level
        // "orderId":"42" yields "42". If both are blank, the order list route is used.
        val orderId = (expandObj?.optString("orderId")?.takeIf { it.isNotBlank() }) ?: obj.optString("orderId").takeIf { it.isNotBlank() }

        val t3Codes = setOf("Ed3q1MozWtzV6Ejq9NmkpdjnbFUMp1saA-MCaDyw84k", "tDAbxydkdBcubYoIAguqZBGRCDoRZTGf7M50Ck_Dwmk")
        val t5Codes = setOf("2sTeIZxvTCq8X9aEH-JgLOoDh4ClBxylWoIZtNbFNNU", "0zBiHY3h6LXQcQ9J8_3oR5achjmQbVrg5YH16UmXkcM")

        // Type and code must belong to the same rule, so type 3 with a code from t5Codes is not a
        // hit.
        val hit3 = (type == 3) && (code in t3Codes)
        val hit5 = (type == 5) && (code in t5Codes)
        if (hit3 || hit5) {
            return if (!orderId.isNullOrBlank()) "/pages/order/detail?id=$orderId" else "/pages/order/index"
        }
        // type == 7：跳转积分页
        if (type == 7) {
           return "/pages/rewardPoints/index"

        }

        // type == 8：Native 跳转商品详情
        if (type == 8) {
            val supplyGoodsId = obj.optString("supplyGoodsID")
            if (supplyGoodsId.isNotBlank()) {
                // Type 8 navigates here and returns null. The caller then skips the WebView but
                // still clears the push extras.
                nav.navigate("goods_detail/${supplyGoodsId}")
            }
            return null
        }
        // 其它类型暂不处理（返回 null ⇒ 不跳转）
        return null
    }

    /**
     * 在首页检查并处理由推送拉起的意图
     */
    fun handlePushIntentIfAny(nav: NavHostController, intent: Intent?) {
        val fromPush = intent?.getBooleanExtra("push.from_jpush", false) ?: false
        if (!fromPush) return
        val payloadStr = intent?.getStringExtra("push.payload") ?: return
        // An unparsable payload becomes an empty object, which gives type -1 and therefore no
        // route.
        val obj = runCatching { JSONObject(payloadStr) }.getOrNull() ?: JSONObject()
        val router = computeRouterFromExtras(obj, nav)
        // The extras are cleared even when there is no route, so calling again with the same
        // Intent does nothing.
        if (router.isNullOrBlank()) {
            intent?.removeExtra("push.from_jpush")
            intent?.removeExtra("push.payload")
            return
        }
        val accessToken = AuthTokenProvider.accessToken
        val refreshToken = AuthTokenProvider.refreshToken
        // 跳转单页 WebView，整体 URL 编码，保留 query 中的 router
        val baseUrl = com.GarvoZa.xunhuoapp.api.ServerHost.url("https://h5.example:9997/")
        // The router is encoded inside the query. The whole URL is then encoded again so it fits
        // into the single "webview/{...}" path segment. For example, /pages/order/index becomes
        // %2Fpages%2Forder%2Findex, and the outer pass turns each % into %25.
        val fullUrl = baseUrl + "?accessToken=" + accessToken + "&refreshToken=" + refreshToken + "&router=" + URLEncoder.encode(router, "UTF-8")
        val encoded = URLEncoder.encode(fullUrl, "UTF-8")
        nav.navigate("webview/$encoded") {
            // popUpTo keeps "home" on the back stack and drops everything above it.
            // launchSingleTop avoids stacking a second webview entry on top of an identical one.
            popUpTo("home") { inclusive = false }
            launchSingleTop = true
        }
        intent?.removeExtra("push.from_jpush")
        intent?.removeExtra("push.payload")
    }
}
