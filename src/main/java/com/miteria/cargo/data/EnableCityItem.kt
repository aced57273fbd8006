/*
 * Holds a success flag, a message and a list of strings as data.
 */
package com.miteria.cargo.data

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all three keys present.
 */
@Serializable
data class EnableCityItem(
    val success: Boolean,
    val message: String,
    val data: List<String>
)
