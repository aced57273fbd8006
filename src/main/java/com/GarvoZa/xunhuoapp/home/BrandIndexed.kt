package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CategoryVO

/**
 * Pairs a brand with its section and pinyin strings; internal, for the brand picker in this module.
 */
internal data class BrandIndexed(
    val vo: CategoryVO,
    val section: String,
    val pinyin: String
)
