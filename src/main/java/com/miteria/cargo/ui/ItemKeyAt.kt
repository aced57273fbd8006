/*
 * Maps a list index to a key by applying key to items[itemIndex].
 */
package com.miteria.cargo.ui

import com.miteria.cargo.data.Region

internal class ItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Region>,
) : Function1<Int, Any> {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
