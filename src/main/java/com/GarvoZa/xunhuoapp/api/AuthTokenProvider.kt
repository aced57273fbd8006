/*
 * Keeps the access and refresh tokens in shared volatile fields, and clear() sets both back to
 * null.
 */
package com.GarvoZa.xunhuoapp.api

import kotlin.jvm.JvmStatic

object AuthTokenProvider {


    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    @JvmStatic
    fun clear() {
        accessToken = null
        refreshToken = null
    }

}
