/*
 * Defines two constants, Single and Multiple, with no data or behavior.
 */
package com.miteria.cargo.ui

enum class SelectionMode {
    Single,
    Multiple
}
