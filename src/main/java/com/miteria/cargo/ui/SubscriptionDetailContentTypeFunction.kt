/*
 * Wraps a per-item content-type lambda so a lazy list can ask for the type by index; an index
 * outside the list throws.
 */
package com.miteria.cargo.ui

internal class SubscriptionDetailContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
