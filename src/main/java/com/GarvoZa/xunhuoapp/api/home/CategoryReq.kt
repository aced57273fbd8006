/*
 * Builds catalog filter criteria where name and status default to empty text.
 */
package com.GarvoZa.xunhuoapp.api.home

/**
 * catalogType defaults to "ContentType" unless a caller passes another value.
 */
data class CategoryReq(
    val categoryName: String? = "",
    val status: String? = "",
    val catalogType: String? = "ContentType"
)
