package com.miteria.cargo.ui

import com.miteria.cargo.data.SubscribedRoute

// Maps a lazy list index to the key of the item at that position
internal fun subscribedRoutesItemKey(
    key: (SubscribedRoute) -> Any,
    items: List<SubscribedRoute>
): (Int) -> Any {
    // Reads the captured list when called; an index outside items throws.
    return { index -> key(items[index]) }
}
