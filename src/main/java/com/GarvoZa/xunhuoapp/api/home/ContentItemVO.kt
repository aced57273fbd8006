package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

/**
 * 内容列表项。
 */
data class ContentItemVO(
    val id: Long?,
    val type: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("fileUrl") val fileUrl: String?,
    @SerializedName("videoType") val videoType: Int? = null,
    @SerializedName("clickCount") val clickCount: Long? = 0L,
    @SerializedName("avatar") val avatar: String? = null,      // 创作者头像
    @SerializedName("creator") val creator: String? = null,    // 创作者名称
)
