/*
 * Content-type lambda for the brand row that gives every index a null type.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CategoryVO

internal class BrandQuickRowContentType(
    private val items: List<CategoryVO>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
