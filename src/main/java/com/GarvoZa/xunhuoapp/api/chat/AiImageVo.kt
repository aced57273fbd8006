/*
 * Holds an image id plus avatar strings in four size variants.
 */
package com.GarvoZa.xunhuoapp.api.chat

data class AiImageVo(
    val id: Int,
    val avatar: String,
    val bigAvatar: String,
    val smallAvatar: String,
    val mediumAvatar: String
)
