/*
 * Turns a per-item content-type selector into a function of list position: the index picks the
 * item, and the selector's result for it is returned.
 */
package com.miteria.cargo.ui

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

    override fun invoke(p1: Any?): Any? {
        // An argument that is not a Number makes this cast throw ClassCastException.
        return invoke((p1 as Number).toInt())
    }
}
