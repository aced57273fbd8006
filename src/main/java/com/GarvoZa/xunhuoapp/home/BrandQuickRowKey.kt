/*
 * Adapts a key function of index and brand into a per-index key lambda.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CategoryVO

internal class BrandQuickRowKey(
    private val key: (Int, CategoryVO) -> Any,
    private val items: List<CategoryVO>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
