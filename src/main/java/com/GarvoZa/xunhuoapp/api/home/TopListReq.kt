/*
 * Paging request that defaults to page number 1 with a page size of 5.
 */
package com.GarvoZa.xunhuoapp.api.home

data class TopListReq(
    val pageNo: Int = 1,
    val pageSize: Int = 5
)
