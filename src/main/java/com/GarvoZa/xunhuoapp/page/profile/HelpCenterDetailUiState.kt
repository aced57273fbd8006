package com.GarvoZa.xunhuoapp.page.profile

/** 帮助详情页UI状态 */
data class HelpCenterDetailUiState(
    val loading: Boolean = false,
    val title: String = "",
    val contentHtml: String = "",
    val errorMsg: String? = null
)
