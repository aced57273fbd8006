/*
 * Holds one banner's id, picture address and link, each of which may be null.
 */
package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

data class BannerVO(
    val id: Long?,
    @SerializedName("picUrl") val picUrl: String?,
    val url: String?
)
