package com.GarvoZa.xunhuoapp.api.auth

/** 实名认证实体：realName、idCardNum */
data class UserCertificationVO(
    val realName: String,
    val idCardNum: String
)
