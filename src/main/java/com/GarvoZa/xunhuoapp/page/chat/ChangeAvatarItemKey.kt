/*
 * Adapts a two-argument key function to the lazy list's index-only key callback.
 */
package com.GarvoZa.xunhuoapp.page.chat

import com.GarvoZa.xunhuoapp.api.chat.AvatarVO

class ChangeAvatarItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<AvatarVO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
