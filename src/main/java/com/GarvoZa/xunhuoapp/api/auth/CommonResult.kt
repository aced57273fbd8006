/*
 * Envelope holding a status code, typed payload and optional message.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class CommonResult<T>(
    val code: Int,
    val data: T,
    val msg: String?
)
