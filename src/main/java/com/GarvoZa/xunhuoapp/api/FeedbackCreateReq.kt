/*
 * Body of a feedback request, where only content must be given and the other fields have defaults.
 */
package com.GarvoZa.xunhuoapp.api

data class FeedbackCreateReq(
    val title: String = "意见反馈",
    val categoryType: Int = 0,
    val content: String,
    val attachmentUrlsList: List<String> = emptyList()
)
