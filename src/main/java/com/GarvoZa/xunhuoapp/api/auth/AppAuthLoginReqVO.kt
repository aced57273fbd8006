/*
 * Mobile-and-password login request; every social and OS field is nullable and defaults to null,
 * so callers may omit them.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class AppAuthLoginReqVO(
    val mobile: String,
    val password: String,
    val socialType: Int? = null,
    val socialCode: String? = null,
    val socialState: String? = null,
    val osName: String? = null,
    val socialCodeValid: Boolean? = null
)
