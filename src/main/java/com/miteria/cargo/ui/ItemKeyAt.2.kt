/*
 * Maps an index to its item's key through the supplied key function.
 */
package com.miteria.cargo.ui

private class IndexedItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
