package com.GarvoZa.xunhuoapp.api.profile

/** 帮助中心一级分类及其问题列表 */
data class HelpCatalogVO(
    val id: Long? = null,
    val name: String? = null,
    val detailList: List<HelpDetailVO> = emptyList()
)

/** 帮助问题：标题与 HTML 正文 */
data class HelpDetailVO(
    val title: String? = null,
    val content: String? = null
)
