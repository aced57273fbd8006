/*
 * Holds one immutable snapshot of the search screen: the typed keyword, whether the history panel
 * shows, the loaded results with paging counters, the loading flags and the saved history words.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.ui.text.input.TextFieldValue
import com.GarvoZa.xunhuoapp.api.home.ContentItemVO

data class HomeSearchUiState(
    val keyword: TextFieldValue = TextFieldValue(""),
    val isShowHistory: Boolean = true,
    val items: List<ContentItemVO> = emptyList(),
    val total: Int = 0,
    val pageNo: Int = 1,
    val pageSize: Int = 10,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val history: List<String> = emptyList()
)
