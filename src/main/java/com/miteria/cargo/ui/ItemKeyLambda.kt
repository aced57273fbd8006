/*
 * Maps a list position to the key that the selector gives for the item at that position.
 */
package com.miteria.cargo.ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    operator fun invoke(index: Int): Any? {
        return key(items[index])
    }

    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }
}
