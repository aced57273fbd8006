/*
 * Stand-in for the UltraSwipeRefresh library (no registry serves it): the animation the
 * indicators share.
 */
package com.king.ultraswiperefresh.indicator

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween

val animationSpec: FiniteAnimationSpec<Float> = tween(durationMillis = 300)
