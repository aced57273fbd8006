package com.GarvoZa.xunhuoapp.api.auth

/** 保存用户资料请求：仅传需要修改的字段 */
data class UpdateUserReq(
    val nickname: String? = null,
    val avatar: String? = null,
    val gender: Int? = null
)
