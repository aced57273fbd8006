/*
 * Immutable state for the green search page: text field value, focus, history entries, result
 * list, loading flag, and the GreenSearchMode choosing the view.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.ui.text.input.TextFieldValue
import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

data class GreenSearchUiState(
    val keyword: TextFieldValue = TextFieldValue(""),
    val isFocus: Boolean = true,
    val showHistory: Boolean = true,
    val history: List<String> = emptyList(),
    val list: List<GreenItemVO> = emptyList(),
    val loading: Boolean = false,
    val inputChanged: Boolean = false,
    val keywordBlank: Boolean = true,
    /**搜索模式（默认显示历史）**/
    val mode: GreenSearchMode = GreenSearchMode.HISTORY
)
