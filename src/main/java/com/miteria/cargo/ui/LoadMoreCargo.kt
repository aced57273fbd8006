/*
 * Asks for more cargo by calling the given callback once.
 */
package com.miteria.cargo.ui

internal fun loadMoreCargo(
    onLoadMore: () -> Unit
) {
    onLoadMore()
}
