package com.miteria.cargo.data

/**
 * 地区搜索结果数据类
 */
data class RegionSearchResult(
    val province: Region,
    val city: Region? = null,
    val district: Region? = null,
    val displayName: String // 显示名称
)
