package com.miteria.cargo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 地区数据类
 */
@Serializable
data class Region(
    val name: String,
    val children: List<Region> = emptyList(),
    @Transient var enable: Boolean = false  // 启用标志位，默认为false（禁用）
)
