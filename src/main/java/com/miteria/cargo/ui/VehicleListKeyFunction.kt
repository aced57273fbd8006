/*
 * Applies the key lambda to the item at a list index to give that row's key.
 */
package com.miteria.cargo.ui

internal class VehicleListKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
