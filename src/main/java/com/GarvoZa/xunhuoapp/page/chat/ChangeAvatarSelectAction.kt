/*
 * Click callback that stores its fixed index as the selected avatar.
 */
package com.GarvoZa.xunhuoapp.page.chat

class ChangeAvatarSelectAction(
    private val selectedAvatarIndex: androidx.compose.runtime.MutableIntState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        selectedAvatarIndex.intValue = index
    }
}
