/*
 * Login result holding the user id and both tokens; expiry time and openid may be null, and
 * hasPhone defaults to null.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class AppAuthLoginRespVO(
    val userId: Long,
    val accessToken: String,
    val refreshToken: String,
    val expiresTime: String?,
    val openid: String?,
    val hasPhone: Boolean? = null
)
