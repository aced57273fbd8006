/*
 * Holds one area's name, code and prefix, each of which may be null.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

data class AreaDto(
    val name: String?,
    val code: String?,
    val prefix: String?
)
