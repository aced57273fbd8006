/*
 * Serializable envelope; omitted data decodes as null and an omitted message as empty.
 */
package com.miteria.cargo.data

import kotlinx.serialization.Serializable

@Serializable
data class ModelApiResponse<T>(
    val success: Boolean,
    val data: DetailDataWrapper<T>? = null,
    val message: String? = ""
)
