/*
 * Holds a mobile number and a code together as one immutable request value.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class UpdateMobileReq(
    val mobile: String,
    val code: String
)
