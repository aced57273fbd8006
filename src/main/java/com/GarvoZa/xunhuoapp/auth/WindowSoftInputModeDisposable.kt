/*
 * Restores the activity window's soft input mode to oldMode when the DisposableEffect returning
 * this object is disposed.
 */
package com.GarvoZa.xunhuoapp.auth

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * 可处置的键盘模式设置
 *
 * 用于恢复软键盘原始模式
 */
class WindowSoftInputModeDisposable(
    private val activity: Activity,
    private val oldMode: Int
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.setSoftInputMode(oldMode)
    }
}
