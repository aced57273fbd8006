package com.miteria.cargo.ui

import com.miteria.cargo.data.SubscribedRoute

// Maps a lazy list index to the content type of the item at that position
internal fun subscribedRoutesContentType(
    contentType: (SubscribedRoute) -> Any?,
    items: List<SubscribedRoute>
): (Int) -> Any? {
    // An index outside items throws; a null result is valid.
    return { index -> contentType(items[index]) }
}
