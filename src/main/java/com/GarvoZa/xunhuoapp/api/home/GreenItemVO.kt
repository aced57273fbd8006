package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

/**
 * 列表项。
 */
data class GreenItemVO(
    val id: Long?,
    @SerializedName("name") val name: String?,
    @SerializedName("alias") val alias: String? = "",
    @SerializedName("fileUrl") val fileUrl: String? = null,
)
