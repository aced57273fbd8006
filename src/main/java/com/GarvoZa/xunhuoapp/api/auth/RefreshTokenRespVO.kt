/*
 * New access and refresh tokens with expiry, user id and optional extras.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class RefreshTokenRespVO(
    val userId: Long,
    val accessToken: String,
    val refreshToken: String,
    val expiresTime: Long,
    val openid: String?,
    val hasPhone: Boolean?,
)
