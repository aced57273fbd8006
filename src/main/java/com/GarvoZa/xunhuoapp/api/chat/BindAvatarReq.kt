package com.GarvoZa.xunhuoapp.api.chat

/**
 * 绑定头像请求实体类
 * @param userId 用户ID
 * @param imageId 图片ID
 */
data class BindAvatarReq(
    val userId: Long? = null,
    val imageId: Int
)
