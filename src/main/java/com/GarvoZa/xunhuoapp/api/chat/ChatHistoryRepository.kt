/*
 * Wraps the two paged chat-history endpoints in suspend calls that run on the IO dispatcher and
 * return a Result instead of throwing. fetchPage turns session rows into HistoryCellModel cells,
 * while fetchRecords returns raw ChatRecordVO rows with each page reversed. Both pair the page
 * items with the server's total count.
 */
package com.GarvoZa.xunhuoapp.api.chat

import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatHistoryRepository(
    private val api: ChatHistoryApi = ApiClient.retrofit.create(ChatHistoryApi::class.java)
) {
    /** 分页列表 */
    suspend fun fetchPage(keyword: String, pageNo: Int, pageSize: Int)
            : Result<Pair<List<HistoryCellModel>, Long>> = withContext(Dispatchers.IO) {
        try {
            // A blank or whitespace-only keyword is sent as a null searchContent.
            val body = ChatSessionPageQueryDTO(
                searchContent = keyword.takeIf { it.isNotBlank() },
                pageNo = pageNo,
                pageSize = pageSize
            )
            val resp = api.sessionList(body)
            // Any nonzero code becomes a failure carrying the server message, or a fallback text
            // when msg is null.
            if (resp.code != 0) throw RuntimeException(resp.msg ?: "请求失败")

            // Null data is treated as an empty page with total 0, so a success can hold an empty
            // list.
            val page = resp.data ?: PageResult(emptyList(), 0L)
            // A null or blank title gets a placeholder, and null or blank content becomes a single
            // space.
            val models = page.list.map { it ->
                HistoryCellModel(
                    id = it.sessionId.orEmpty(),
                    title = it.title.orEmpty().ifBlank { "（未命名会话）" },
                    subTitle = it.content.orEmpty().ifBlank { " " },
                    timeText = it.createTimeStr.orEmpty().ifBlank { "" }
                )
            }
            Result.success(models to page.total)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /** 分页记录：分页取→本页内反转 */
    suspend fun fetchRecords(sessionId: String, pageNo: Int, pageSize: Int)
        : Result<Pair<List<ChatRecordVO>, Long>> = withContext(Dispatchers.IO) {
        try {
            val resp = api.recordList(ChatRecordPageQueryDTO(sessionId, pageNo, pageSize))
            if (resp.code != 0) throw RuntimeException(resp.msg ?: "请求失败")
            val page = resp.data ?: PageResult(emptyList(), 0L)
            // asReversed gives a reversed view of this page only, so page items [a, b, c] come
            // back as [c, b, a], with no reordering across pages.
            val ordered = page.list.asReversed() // 本页内反转
            Result.success(ordered to page.total)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
