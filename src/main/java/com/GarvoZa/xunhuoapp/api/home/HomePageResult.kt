/*
 * One page of records with a total count, both defaulting to empty.
 */
package com.GarvoZa.xunhuoapp.api.home

data class HomePageResult<T>(
    val total: Int = 0,
    val records: List<T> = emptyList()
)
