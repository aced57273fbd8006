/*
 * A generic server reply holding a numeric code, an optional payload of type T and an optional
 * message.
 */
package com.GarvoZa.xunhuoapp.start.hotfix

data class ApiResp<T>(
    val code: Int,
    val data: T?,
    val msg: String?
)
