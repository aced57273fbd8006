/*
 * Serializable response envelope with a success flag and the payload held directly in data, null
 * when absent.
 */
package com.miteria.cargo.data

import kotlinx.serialization.Serializable

@Serializable
data class PlainApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
)
