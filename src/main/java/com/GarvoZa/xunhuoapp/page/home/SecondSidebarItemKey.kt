/*
 * Builds a lazy-list key lookup that passes each index and its item to key.
 */
package com.GarvoZa.xunhuoapp.page.home

internal fun <T> secondSidebarItemKey(
    key: (Int, T) -> Any,
    items: List<T>,
): (Int) -> Any =
    object : (Int) -> Any {
        override fun invoke(idx: Int): Any {
            return key(idx, items[idx])
        }
    }
