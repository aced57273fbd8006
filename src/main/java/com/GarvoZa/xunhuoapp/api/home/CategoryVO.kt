/*
 * Holds one catalog entry with its name, image address, description and a numeric recommendation
 * flag.
 */
package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

/**
 * isRecommended defaults to 0 and the other optional fields to null, but only when built through
 * this constructor.
 */
data class CategoryVO(
    val id: Long?,
    val catalogName: String?,
    @SerializedName("catalogFileUrl") val catalogFileUrl: String? = null,
    val description: String? = null,
    @SerializedName("isRecommended") val isRecommended: Int? = 0
)
