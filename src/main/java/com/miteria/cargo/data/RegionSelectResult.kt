package com.miteria.cargo.data

import java.io.Serializable

/**
 * 地区选择结果数据类
 */
data class RegionSelectResult(
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val selectionType: String? = null
) : Serializable
