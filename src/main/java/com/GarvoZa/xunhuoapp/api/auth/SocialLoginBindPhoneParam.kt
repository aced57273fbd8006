/*
 * Body for binding a mobile number to a social login.
 */
package com.GarvoZa.xunhuoapp.api.auth

data class SocialLoginBindPhoneParam(
    val code: String,
    val mobile: String,
    val type :Int
)
