package com.GarvoZa.xunhuoapp.api.chat

/**
 * 通用分页响应
 */
data class PageResult<T>(
    val list: List<T>,
    val total: Long
)
