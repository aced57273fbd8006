/*
 * Serializable response envelope with a success flag and a DataWrapper payload, null when the
 * field is absent.
 */
package com.miteria.cargo.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val success: Boolean,
    val data: DataWrapper<T>? = null
)
