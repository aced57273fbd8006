package com.GarvoZa.xunhuoapp.api.chat

/**
 * 对话列表 Cell 模型
 * 字段: id / title / subTitle / timeText
 */
data class HistoryCellModel(
    val id: String,
    val title: String,
    val subTitle: String,
    val timeText: String
)
