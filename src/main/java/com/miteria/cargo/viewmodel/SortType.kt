/*
 * Lists the three orderings: latest, price and distance.
 */
package com.miteria.cargo.viewmodel

/**
 * 排序类型枚举
 */
enum class SortType {
    LATEST,
    PRICE,
    DISTANCE,
}
