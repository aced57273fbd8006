/*
 * Holds a normal result, where flag defaults to false and script defaults to null.
 */
package com.GarvoZa.xunhuoapp.api

data class SeCompletesNormalData(
    val flag: Boolean = false,
    val script: String? = null
)
