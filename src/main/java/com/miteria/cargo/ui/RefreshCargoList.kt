/*
 * Starts a cargo list refresh by calling the given callback once.
 */
package com.miteria.cargo.ui

internal fun refreshCargoList(
    onRefresh: () -> Unit
) {
    onRefresh()
}
