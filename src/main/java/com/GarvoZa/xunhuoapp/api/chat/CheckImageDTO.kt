package com.GarvoZa.xunhuoapp.api.chat

/**
 * 检查图片dto
 */
data class CheckImageDTO(
    val fileUrl: String
)
