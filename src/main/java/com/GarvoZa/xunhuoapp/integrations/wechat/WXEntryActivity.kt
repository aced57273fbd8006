/*
 * Receives the WeChat SDK's callback intent and, when a SendAuth login response succeeds with a
 * non-empty code, publishes that code on WeChatAuthBus before closing itself.
 */
package com.GarvoZa.xunhuoapp.integrations.wechat

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
  private lateinit var api: IWXAPI
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
    api.registerApp("YOUR_WECHAT_APP_ID")
    api.handleIntent(intent, this)
  }
  override fun onReq(req: BaseReq) {}
  override fun onResp(resp: BaseResp) {
    if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
      val code = resp.code ?: ""
      if (code.isNotEmpty()) {
        WeChatAuthBus.emitCode(code)
      }
    }
    // Runs for every response, including failed or cancelled ones, so the activity closes after
    // any result.
    finish()
  }
}
