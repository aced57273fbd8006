/*
 * Horizontal alignment options (left, center or right) that TableBlock lists.
 */
package com.GarvoZa.xunhuoapp.ui.utils

internal enum class Align { LEFT, CENTER, RIGHT }
