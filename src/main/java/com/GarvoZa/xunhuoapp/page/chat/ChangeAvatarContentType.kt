/*
 * Content-type lookup for the avatar list. The index read still throws for an out-of-range
 * position.
 */
package com.GarvoZa.xunhuoapp.page.chat

import com.GarvoZa.xunhuoapp.api.chat.AvatarVO

class ChangeAvatarContentType(private val items: List<AvatarVO>) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
