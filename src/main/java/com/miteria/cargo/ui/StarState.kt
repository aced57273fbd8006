/*
 * Defines three constants, FULL, HALF and EMPTY, with no data or behavior.
 */
package com.miteria.cargo.ui

enum class StarState {
    FULL,
    HALF,
    EMPTY
}
