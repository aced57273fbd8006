/*
 * Immutable holder of four strings: before, alt, url and after.
 */
package com.GarvoZa.xunhuoapp.ui.utils

internal data class InlineImagePieces(
    val before: String,
    val alt: String,
    val url: String,
    val after: String
)
