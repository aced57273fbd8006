/*
 * Adapts a per-item content-type function to list indices by looking up items[itemIndex].
 */
package com.miteria.cargo.ui

import com.miteria.cargo.data.Region

internal class ItemContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Region>,
) : Function1<Int, Any?> {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
