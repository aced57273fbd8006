/*
 * Holds an item's nullable id, title and click count, where only the count has a default.
 */
package com.GarvoZa.xunhuoapp.api.home

data class TopItemVO(
    val id: Long?,
    val title: String?,
    val clickCount: Long? = 0L)
