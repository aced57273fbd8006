/*
 * Retrofit calls for paging through chat history. sessionList returns pages of sessions and
 * recordList returns pages of chat records. Both wrap a PageResult in CommonResult and default the
 * Tenant-Id header to 1.
 */
package com.GarvoZa.xunhuoapp.api.chat

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ChatHistoryApi {
    @POST("/app-api/chat/v1/chat_session_list")
    suspend fun sessionList(
        @Body body: ChatSessionPageQueryDTO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<PageResult<ChatSessionVO>>

    @POST("/app-api/chat/v1/chat_record_list")
    suspend fun recordList(
        @Body body: ChatRecordPageQueryDTO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<PageResult<ChatRecordVO>>
}
