/*
 * Opens a WeChat mini program page through the OpenSDK, lazily creating and registering one IWXAPI
 * that is reused for every later launch.
 */
package com.GarvoZa.xunhuoapp.wechat

import android.content.Context

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信小程序直达封装（用于商城入口）
 *
 * 说明：
 * - 通过微信 OpenSDK 打开小程序页面。
 */
object WeChatMiniProgramLauncher {

    private var api: IWXAPI? = null

    /**
     * Uses the application context so the cached API does not hold on to an Activity; registerApp
     * runs once, when the instance is first made.
     */
    private fun getApi(context: Context): IWXAPI {
        if (api != null) return api!!
        val appId = "YOUR_WECHAT_APP_ID"
        api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api!!.registerApp(appId)
        return api!!
    }

    /**
     * 直接打开商城小程序首页，可选 path 指定页面路径
     */
    fun openMallMiniProgram(context: Context, path: String? = null) {
        val wxApi = getApi(context)
        val req = WXLaunchMiniProgram.Req().apply {
            userName = "YOUR_MINI_PROGRAM_ID"
            // A null path becomes empty, which opens the mini program's home page.
            this.path = path ?: ""
            // 正式版
            miniprogramType = 0
        }
        wxApi.sendReq(req)
    }
}
