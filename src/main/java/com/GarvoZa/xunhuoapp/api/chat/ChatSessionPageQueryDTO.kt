/*
 * Session page query; search text is optional, and paging defaults to page 1, size 10.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class ChatSessionPageQueryDTO(
    val searchContent: String? = null,
    val pageNo: Int = 1,
    val pageSize: Int = 10
)
