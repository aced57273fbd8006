/*
 * Stand-in for the UltraSwipeRefresh library (no registry serves it): the app-wide defaults that
 * UltraSwipeRefresh reads, with the fields the app sets (start/XkApplicationLike).
 */
package com.king.ultraswiperefresh.theme

import com.king.ultraswiperefresh.NestedScrollMode

data class UltraSwipeRefreshConfig(
    val headerNestedScrollMode: NestedScrollMode = NestedScrollMode.Translate,
    val footerNestedScrollMode: NestedScrollMode = NestedScrollMode.Translate,
    /** How long the indicator takes to close again, in ms. */
    val headerReboundAnimationDuration: Long = 300L,
    /** Releasing past this share of the header's (or footer's) height refreshes (or loads). */
    val headerTriggerRatio: Float = 1f,
    /** Pulls also work when the content itself does not scroll. */
    val alwaysScrollable: Boolean = false,
)

object UltraSwipeRefreshTheme {
    var config = UltraSwipeRefreshConfig()
}
