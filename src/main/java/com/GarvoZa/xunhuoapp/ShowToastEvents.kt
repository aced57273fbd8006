package com.GarvoZa.xunhuoapp

import android.content.Context
import android.widget.Toast
import com.GarvoZa.xunhuoapp.api.GlobalUiBus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each ShowToast event as a short toast using the given context.
 */
internal class ShowToastEvents(private val ctx: Context) : FlowCollector<GlobalUiBus.UiEvent> {
    override suspend fun emit(value: GlobalUiBus.UiEvent) {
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
