/*
 * Holds the help-center screen state: top-level categories, the selected one, and loading and
 * error flags.
 */
package com.GarvoZa.xunhuoapp.page.profile

import com.GarvoZa.xunhuoapp.api.profile.HelpCatalogVO
import com.GarvoZa.xunhuoapp.api.profile.HelpDetailVO

data class HelpCenterUiState(
    val loading: Boolean = false,
    val list: List<HelpCatalogVO> = emptyList(),   // 一级分类列表
    val firstIndex: Int = 0,                       // 选中的一级分类索引
    val errorMsg: String? = null
) {
    /** 当前 firstIndex 对应的二级问题列表（便于 UI 使用） */
    val currentDetails: List<HelpDetailVO>
        get() = if (list.isNotEmpty() && firstIndex in list.indices) {
            list[firstIndex].detailList
        } else {
            // An empty list or an out-of-range index (e.g. firstIndex 3 with two categories)
            // yields no questions instead of throwing.
            emptyList()
        }
}
