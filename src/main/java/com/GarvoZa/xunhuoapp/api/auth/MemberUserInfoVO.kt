/*
 * Member profile payload; only tid is required, and certification defaults to 0 when omitted.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class MemberUserInfoVO(
    val tid: Long,
    val avatar: String?,
    val nickname: String?,
    val gender: Int?,
    val mobile: String?,
    val point: Int?,
    val registerDate: String?,
    val userLoginExpandId: String?,
    val loginAddress: String?,
    val certification: Int? = 0
)
