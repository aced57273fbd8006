/*
 * Wraps one value of any type; model becomes null when the input lacks that key.
 */
package com.miteria.cargo.data

import kotlinx.serialization.Serializable

@Serializable
data class DetailDataWrapper<T>(
    val model: T? = null
)
