/*
 * Request body for one page of a session's records, defaulting to page 1 of 10.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class ChatRecordPageQueryDTO(
    val sessionId: String,
    val pageNo: Int = 1,
    val pageSize: Int = 10
)
