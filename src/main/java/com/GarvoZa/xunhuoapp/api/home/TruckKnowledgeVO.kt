/*
 * Carries an entry's id, title, address, publish date and file links, where every field is
 * nullable and defaults to null.
 */
package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

data class TruckKnowledgeVO(
    val id: Long? = null,
    val title: String? = null,
    val address: String? = null,
    val publishDate: Long? = null,
    @SerializedName("fileUrl") val fileUrl: String? = null,
    @SerializedName("fileUrls") val fileUrls: List<String>? = null
)
