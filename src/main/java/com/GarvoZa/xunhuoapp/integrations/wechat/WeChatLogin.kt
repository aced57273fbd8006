/*
 * Holds one process-wide WeChat API handle and starts the SDK's authorization request; init must
 * run first, or login and isWeChatInstalled return false.
 */
package com.GarvoZa.xunhuoapp.integrations.wechat

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatLogin {
  private var api: IWXAPI? = null
  @Volatile private var lastState: String? = null
  fun init(context: Context, appId: String) {
    api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
    api?.registerApp(appId)
  }
  fun isWeChatInstalled(): Boolean {
    return api?.isWXAppInstalled == true
  }
  fun peekLastState(): String? = lastState
  /**
   * The default state differs between calls by its millisecond timestamp.
   */
  fun login(scope: String = "snsapi_userinfo", state: String = "state_${System.currentTimeMillis()}"): Boolean {
    val wxApi = api ?: return false
    // Set before sending, so it is kept even when sendReq fails.
    lastState = state
    val req = SendAuth.Req()
    req.scope = scope
    req.state = state
    return wxApi.sendReq(req)
  }
}
