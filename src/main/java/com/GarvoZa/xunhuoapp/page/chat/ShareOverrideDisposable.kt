/*
 * Ends share mode when its effect leaves composition: clears the share override, then exits
 * selection.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.runtime.DisposableEffectResult

internal class ShareOverrideDisposable(
    private val vm: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() {
        vm.clearShareOverride()
        vm.exitSelect()
    }
}
