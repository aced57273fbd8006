package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CategoryVO

/**
 * Pairs a brand with its section and pinyin strings; private, so only this file can use it.
 */
internal data class BrandIndexed(
    val vo: CategoryVO,
    val section: String,
    val pinyin: String
)
