/*
 * Table data: header strings, a list of Align values, and rows of string cells.
 */
package com.GarvoZa.xunhuoapp.ui.utils

internal data class TableBlock(
    val headers: List<String>,
    val aligns: List<Align>,
    val rows: List<List<String>>
)
