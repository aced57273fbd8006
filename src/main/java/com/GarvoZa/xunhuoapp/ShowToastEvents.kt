/*
 * Starts app-wide services and then listens to the global UI event bus. initApp sets up the WeChat
 * login SDK and vivo push in that order, then suspends forever while it collects events.
 * ShowToastEvents turns each ShowToast event into a short Toast on the given context.
 */
package com.GarvoZa.xunhuoapp

import android.content.Context
import android.widget.Toast
import com.GarvoZa.xunhuoapp.api.GlobalUiBus
import com.GarvoZa.xunhuoapp.integrations.push.XkApp
import com.GarvoZa.xunhuoapp.integrations.wechat.WeChatLogin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ShowToastEvents(private val ctx: Context) : FlowCollector<GlobalUiBus.UiEvent> {
    override suspend fun emit(value: GlobalUiBus.UiEvent) {
        // Only ShowToast events produce any output here.
        when (value) {
            is GlobalUiBus.UiEvent.ShowToast -> {
                Toast.makeText(ctx, value.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

// 持续收集全局 UI 事件并弹出 Toast（不会返回）
internal suspend fun collectUiEvents(ctx: Context): Nothing =
    GlobalUiBus.events.collect(ShowToastEvents(ctx))

/**
 * 启动时初始化一次：微信 SDK、vivo 推送，然后一直收集全局 UI 事件（语音助手的问答与播报由
 * XkVoiceWakeService 初始化）。
 */
internal suspend fun initApp(ctx: Context): Nothing = coroutineScope {
    WeChatLogin.init(ctx, "YOUR_WECHAT_APP_ID")
    XkApp.initVivoPush(ctx)
    collectUiEvents(ctx)
}
