/*
 * Holds the brand picker's brand list and a loading flag.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CategoryVO

data class BrandPickerUIState(
    val items: List<CategoryVO> = emptyList(),
    val loading: Boolean = false
)
