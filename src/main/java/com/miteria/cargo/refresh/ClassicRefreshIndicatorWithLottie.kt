/*
 * Draws the classic pull-to-refresh or load-more indicator for UltraSwipeRefresh as a row with an
 * icon slot beside a column of tip text. The header or footer state turns an arrow through a
 * shared Animatable. Derived flags built from that state and `isFinishing` decide whether the icon
 * slot shows a looping Lottie animation, the finish image or the arrow. The pull offset drives a
 * fade of the whole row. Every transition uses the library's `animationSpec`, so all motion shares
 * one timing.
 */
package com.miteria.cargo.refresh

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.R
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.king.ultraswiperefresh.UltraSwipeFooterState
import com.king.ultraswiperefresh.UltraSwipeHeaderState
import com.king.ultraswiperefresh.UltraSwipeRefreshState
import com.king.ultraswiperefresh.indicator.animationSpec

/**
 * When both are given, `lottieRawRes` wins over `lottieAsset`. `arrowIconSize` and
 * `lottieIconSize` fall back to `iconSize`, and `label` only names the AnimatedContent transition.
 */
@Composable
fun ClassicRefreshIndicatorWithLottie(
    state: UltraSwipeRefreshState,
    isFooter: Boolean,
    // Tip
    tipContent: String,
    tipTime: String,
    // Customization
    modifier: Modifier = Modifier,
    tipContentStyle: TextStyle = TextStyle.Default.copy(
        color = Color(0xFF666666),
        fontSize = 15.sp,
    ),
    tipTimeStyle: TextStyle = TextStyle.Default.copy(
        color = Color(0xFF999999),
        fontSize = 12.sp,
    ),
    showTipTime: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(12.dp),
    arrowPainter: Painter = painterResource(id = R.drawable.usr_classic_arrow),
    lottieRawRes: Int? = null,
    lottieAsset: String? = null,
    // Customization end
    minWidth: Dp = 96.dp,
    iconSize: Dp = 24.dp,
    arrowIconSize: Dp = iconSize,
    lottieIconSize: Dp = iconSize,
    iconColorFilter: ColorFilter? = null,
    label: String = "Indicator",
    lottieSpeed: Float = 1f,
) {
    // Holds the arrow angle across recompositions. The effects below animate it, and the arrow
    // Image reads it.
    val arrowDegrees = remember { Animatable(0f) }
    // Footer and header turn in opposite senses. The footer arrow rests at 180 and goes to 0 only
    // on ReleaseToLoad, while the header arrow rests at 0 and goes to 180 only on
    // ReleaseToRefresh.
    if (isFooter) {
        // Keying on the footer state restarts the effect on each state change, which cancels any
        // unfinished rotation and starts toward the new target.
        LaunchedEffect(state.footerState) {
            when (state.footerState) {
                UltraSwipeFooterState.ReleaseToLoad -> {
                    arrowDegrees.animateTo(0f, animationSpec = animationSpec)
                }

                else -> {
                    arrowDegrees.animateTo(180f, animationSpec = animationSpec)
                }
            }
        }
    } else {
        LaunchedEffect(state.headerState) {
            when (state.headerState) {
                UltraSwipeHeaderState.ReleaseToRefresh -> {
                    arrowDegrees.animateTo(180f, animationSpec = animationSpec)
                }

                else -> {
                    arrowDegrees.animateTo(0f, animationSpec = animationSpec)
                }
            }
        }
    }
    // Is 1 once the indicator is dragged in its own direction and 0 otherwise. For example, an
    // offset of 12 gives 1 for a header but 0 for a footer, and an offset of 0 gives 0 for both.
    // Keying on `isFooter` rebuilds the derived state if the role changes.
    val pullProcess by remember(isFooter) {
        derivedStateOf {
            if ((!isFooter && state.indicatorOffset > 0) ||
                (isFooter && state.indicatorOffset < 0)
            ) 1f else 0f
        }
    }
    // Animates between 0 and 1, so the row fades in as a pull starts and fades out when the offset
    // returns to rest.
    val alpha by animateFloatAsState(
        targetValue = pullProcess, animationSpec = animationSpec
    )
    // Lottie animation for loading or refreshing
    val isLoading by remember(isFooter) {
        // `isLoading` and `isFinish` split the same Loading or Refreshing state by `isFinishing`.
        // The first holds while work runs and the second once finishing begins, so they are never
        // true together.
        derivedStateOf {
            if (isFooter) (state.footerState == UltraSwipeFooterState.Loading && !state.isFinishing) else (state.headerState == UltraSwipeHeaderState.Refreshing && !state.isFinishing)
        }
    }
    val isFinish by remember(isFooter) {
        derivedStateOf {
            if (isFooter) (state.footerState == UltraSwipeFooterState.Loading && state.isFinishing) else (state.headerState == UltraSwipeHeaderState.Refreshing && state.isFinishing)
        }
    }
    val lottieComposition by rememberLottieComposition(
        if (lottieRawRes != null) LottieCompositionSpec.RawRes(lottieRawRes)
        else if (lottieAsset != null) LottieCompositionSpec.Asset(lottieAsset)
        else LottieCompositionSpec.RawRes(0) // fallback
    )
    // Plays in a loop only while loading and after the composition has loaded. Because
    // `restartOnPlay` is false, resuming continues from the current progress instead of frame
    // zero.
    val lottieProgress by animateLottieCompositionAsState(
        composition = lottieComposition,
        iterations = LottieConstants.IterateForever,
        isPlaying = isLoading && lottieComposition != null,
        restartOnPlay = false,
        speed = lottieSpeed
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // The fade applies to the icon and the text together.
        Row(
            modifier = Modifier.alpha(alpha),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only changes in `isLoading` run the fade-and-scale transition. Switching between the
            // finish image and the arrow happens inside one content with no transition.
            AnimatedContent(
                targetState = isLoading,
                transitionSpec = {
                    (fadeIn(animationSpec) + scaleIn(animationSpec)) togetherWith (fadeOut(
                        animationSpec
                    ) + scaleOut(animationSpec))
                },
                label = label,
            ) {
                // While loading but before the composition is ready, this falls through to the
                // arrow, because `isFinish` is false whenever `isLoading` is true.
                if (it && lottieComposition != null) {
                    LottieAnimation(
                        composition = lottieComposition,
                        progress = { lottieProgress },
                        modifier = Modifier.size(lottieIconSize),
                    )
                } else if (isFinish) {
                    // Uses the arrow's size and color filter, so this image matches the arrow it
                    // replaces.
                    Image(
                        painterResource(id = R.drawable.usr_classic_finish),
                        contentDescription = null,
                        modifier = Modifier.size(arrowIconSize),
                        colorFilter = iconColorFilter
                    )
                } else {
                    // Reads `arrowDegrees.value` during composition, so each animation frame
                    // recomposes this image with the new angle.
                    Image(
                        arrowPainter,
                        contentDescription = null,
                        modifier = Modifier
                            .size(arrowIconSize)
                            .rotate(arrowDegrees.value),
                        colorFilter = iconColorFilter
                    )
                }
            }
            // The minimum width stops the text column from shrinking when shorter tip text
            // arrives.
            Column(
                modifier = Modifier
                    .padding(horizontal = 6.dp)
                    .widthIn(min = minWidth), // Ensure minimum width
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Crossfades whenever the `tipContent` string changes, for example when the tip
                // switches between pull and release text.
                Crossfade(
                    targetState = tipContent,
                    animationSpec = animationSpec,
                ) {
                    BasicText(
                        text = it,
                        style = tipContentStyle
                    )
                }
                // When `showTipTime` is false, the spacer and the time text are left out
                // completely, not just hidden.
                if (showTipTime) {
                    Spacer(Modifier.size(2.dp))
                    Crossfade(
                        targetState = tipTime,
                        animationSpec = animationSpec,
                    ) {
                        BasicText(
                            text = it,
                            style = tipTimeStyle
                        )
                    }
                }
            }
        }
    }
}
