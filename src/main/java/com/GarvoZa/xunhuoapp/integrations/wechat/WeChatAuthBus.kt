/*
 * Relays WeChat login codes from the callback activity to collectors.
 */
package com.GarvoZa.xunhuoapp.integrations.wechat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WeChatAuthBus {
  private val _codes = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
  val codes: SharedFlow<String> = _codes.asSharedFlow()
  fun emitCode(code: String) {
    // Never suspends, and with no replay, codes sent while nobody collects are lost.
    _codes.tryEmit(code)
  }
}
