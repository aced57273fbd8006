/*
 * Immutable snapshot of a keyword search with two-level category selection, paging position, the
 * loaded items and their loading and error flags.
 */
package com.GarvoZa.xunhuoapp.page.home

import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode
import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

/**
 * Defaults describe a fresh start: page 1 of size 10, nothing loaded, no category chosen, no
 * error.
 */
data class GreenUiState(
    val keyword: String = "",
    val firstCats: List<GreenCategoryNode> = emptyList(),
    val secondCats: List<GreenCategoryNode> = emptyList(),
    val firstId: Long? = null,
    val secondId: Long? = null,
    val pageNo: Int = 1,
    val pageSize: Int = 10,
    val total: Int = 0,
    val list: List<GreenItemVO> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val errorMsg: String? = null
)
