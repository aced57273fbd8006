package com.GarvoZa.xunhuoapp.api.auth

// 实名认证请求
data class UserCertificationReq(
    val realName: String,
    val idCardNum: String
)
