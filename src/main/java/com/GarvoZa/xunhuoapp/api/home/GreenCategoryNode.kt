package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

/**
 * 分类节点，children 为子分类列表。
 */
data class GreenCategoryNode(
    val id: Long?,
    @SerializedName("catalogName") val catalogName: String?,
    @SerializedName("catalogFileUrl") val catalogFileUrl: String? = null,
    @SerializedName("children") val children: List<GreenCategoryNode>? = emptyList(),
)
