package com.miteria.cargo.data

import kotlinx.serialization.Serializable

// Для типизации мы используем generics
@Serializable
data class DataWrapper<T>(
        val totalCount: Int = 0,
        val items: List<T> = emptyList()
)
