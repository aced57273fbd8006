/*
 * Stand-in for the UltraSwipeRefresh library (com.king.ultraswiperefresh), which no registry
 * serves: a working Compose pull-to-refresh and load-more container with the members the app
 * calls, written from its callers. Pulling the content down past the trigger and releasing calls
 * onRefresh; reaching the end of the content calls onLoadMore (with isLoadUp, pulling it up past
 * the trigger and releasing does). While the state's isRefreshing (isLoading) is true the header
 * (footer) stays open; when it turns false the indicator shows "finished", then closes.
 */
package com.king.ultraswiperefresh

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import com.king.ultraswiperefresh.theme.UltraSwipeRefreshTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** How the content moves while an indicator is pulled: Translate moves it along. */
enum class NestedScrollMode { Translate }

enum class UltraSwipeHeaderState { PullDownToRefresh, ReleaseToRefresh, Refreshing }

enum class UltraSwipeFooterState { PullUpToLoad, ReleaseToLoad, Loading }

@Stable
class UltraSwipeRefreshState(isRefreshing: Boolean, isLoading: Boolean, indicatorOffset: Float = 0f) {
    var isRefreshing by mutableStateOf(isRefreshing)
    var isLoading by mutableStateOf(isLoading)

    /** The pull in px: above 0 the header shows, below 0 the footer. */
    var indicatorOffset by mutableFloatStateOf(indicatorOffset)
        internal set

    /** True while a finished refresh or load shows its result, before the indicator closes. */
    var isFinishing by mutableStateOf(false)
        internal set

    internal var headerBusy by mutableStateOf(false)
    internal var footerBusy by mutableStateOf(false)
    internal var headerTrigger by mutableFloatStateOf(Float.MAX_VALUE)
    internal var footerTrigger by mutableFloatStateOf(Float.MAX_VALUE)
    internal val mutex = MutatorMutex()

    val headerState: UltraSwipeHeaderState
        get() = when {
            headerBusy -> UltraSwipeHeaderState.Refreshing
            indicatorOffset >= headerTrigger -> UltraSwipeHeaderState.ReleaseToRefresh
            else -> UltraSwipeHeaderState.PullDownToRefresh
        }

    val footerState: UltraSwipeFooterState
        get() = when {
            footerBusy -> UltraSwipeFooterState.Loading
            -indicatorOffset >= footerTrigger -> UltraSwipeFooterState.ReleaseToLoad
            else -> UltraSwipeFooterState.PullUpToLoad
        }

    /** Each call cancels the one before (a rebound gives way to a refresh). */
    internal suspend fun animateOffsetTo(target: Float, durationMs: Int = 300, delayMs: Int = 0) = mutex.mutate {
        animate(indicatorOffset, target, animationSpec = tween(durationMs, delayMs)) { v, _ -> indicatorOffset = v }
    }
}

/** A state that the container and whoever holds it drive. */
@Composable
fun rememberUltraSwipeRefreshState(): UltraSwipeRefreshState =
    remember { UltraSwipeRefreshState(isRefreshing = false, isLoading = false) }

/** A state that follows the caller's flags on every composition; the offset only seeds it. */
@Composable
fun rememberUltraSwipeRefreshState(
    isRefreshing: Boolean,
    isLoading: Boolean,
    indicatorOffset: Float = 0f,
): UltraSwipeRefreshState =
    remember { UltraSwipeRefreshState(isRefreshing, isLoading, indicatorOffset) }.apply {
        this.isRefreshing = isRefreshing
        this.isLoading = isLoading
    }

@Composable
fun UltraSwipeRefresh(
    state: UltraSwipeRefreshState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    refreshEnabled: Boolean = true,
    loadMoreEnabled: Boolean = true,
    noMoreData: Boolean = false,
    isLoadUp: Boolean = false,
    alwaysScrollable: Boolean = UltraSwipeRefreshTheme.config.alwaysScrollable,
    onCollapseScroll: (suspend (Float) -> Unit)? = null,
    /** CargoListScreen's name for onCollapseScroll. */
    onScroll: (suspend (Float) -> Unit)? = null,
    headerIndicator: @Composable (UltraSwipeRefreshState) -> Unit = {},
    footerIndicator: @Composable (UltraSwipeRefreshState) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val config = UltraSwipeRefreshTheme.config
    val reboundMs = config.headerReboundAnimationDuration.toInt()
    val scope = rememberCoroutineScope()
    val refresh by rememberUpdatedState(onRefresh)
    val loadMore by rememberUpdatedState(onLoadMore)
    val collapseScroll by rememberUpdatedState(onCollapseScroll ?: onScroll)
    var headerHeight by remember { mutableIntStateOf(0) }
    var footerHeight by remember { mutableIntStateOf(0) }
    state.headerTrigger = (headerHeight * config.headerTriggerRatio).coerceAtLeast(1f)
    state.footerTrigger = (footerHeight * config.headerTriggerRatio).coerceAtLeast(1f)

    val busy = state.isRefreshing || state.isLoading || state.headerBusy || state.footerBusy
    val canRefresh = refreshEnabled && !busy
    val canLoad = loadMoreEnabled && !noMoreData && !busy

    // The caller's flags open, hold and close the indicators.
    LaunchedEffect(state, state.isRefreshing, state.isLoading) {
        when {
            state.isRefreshing -> {
                state.headerBusy = true
                state.footerBusy = false
                state.isFinishing = false
                snapshotFlow { headerHeight }.collect { state.animateOffsetTo(it.toFloat()) }
            }
            state.isLoading -> {
                state.footerBusy = true
                state.headerBusy = false
                state.isFinishing = false
                snapshotFlow { footerHeight }.collect { state.animateOffsetTo(-it.toFloat()) }
            }
            state.headerBusy || state.footerBusy -> {
                state.isFinishing = true
                val from = state.indicatorOffset
                state.animateOffsetTo(0f, reboundMs, delayMs = 300)
                state.headerBusy = false
                state.footerBusy = false
                state.isFinishing = false
                collapseScroll?.invoke(-from)
            }
            state.indicatorOffset != 0f -> state.animateOffsetTo(0f, reboundMs)
        }
    }

    val connection = remember(state) {
        object : NestedScrollConnection {
            var loadRequested = false
            var dragging = false
            var canRefreshNow = false
            var canLoadNow = false
            var loadUp = false

            fun requestLoad() {
                if (canLoadNow && !loadRequested) { loadRequested = true; loadMore() }
            }

            /** An open indicator closes first when the drag turns back. */
            fun preDrag(dy: Float): Float {
                val o = state.indicatorOffset
                val new = when {
                    o > 0f && dy < 0f && !state.headerBusy -> (o + dy).coerceAtLeast(0f)
                    o < 0f && dy > 0f && !state.footerBusy -> (o + dy).coerceAtMost(0f)
                    else -> return 0f
                }
                return if (state.mutex.tryMutate { state.indicatorOffset = new }) new - o else 0f
            }

            /** What the content leaves over at its start (end) pulls the header (footer). */
            fun postDrag(dy: Float): Float = when {
                dy > 0f && canRefreshNow ->
                    if (state.mutex.tryMutate { state.indicatorOffset += dy / 2 }) dy else 0f
                dy < 0f && canLoadNow && loadUp ->
                    if (state.mutex.tryMutate { state.indicatorOffset += dy / 2 }) dy else 0f
                dy < 0f -> { requestLoad(); 0f }
                else -> 0f
            }

            fun release() {
                dragging = false
                val o = state.indicatorOffset
                if (o == 0f || state.headerBusy || state.footerBusy) return
                if (o >= state.headerTrigger && canRefreshNow) refresh()
                else if (-o >= state.footerTrigger && canLoadNow && loadUp) loadMore()
                scope.launch { state.animateOffsetTo(0f, reboundMs) }
            }

            fun drag(dy: Float): Float {
                if (!dragging) { dragging = true; loadRequested = false }
                val pre = preDrag(dy)
                return pre + postDrag(dy - pre)
            }

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                if (source == NestedScrollSource.UserInput) {
                    if (!dragging) { dragging = true; loadRequested = false }
                    Offset(0f, preDrag(available.y))
                } else Offset.Zero

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                when {
                    source == NestedScrollSource.UserInput -> Offset(0f, postDrag(available.y))
                    available.y < 0f && !loadUp -> { requestLoad(); Offset.Zero }
                    else -> Offset.Zero
                }

            override suspend fun onPreFling(available: Velocity): Velocity {
                val open = state.indicatorOffset != 0f
                release()
                return if (open) available else Velocity.Zero
            }
        }
    }
    connection.canRefreshNow = canRefresh
    connection.canLoadNow = canLoad
    connection.loadUp = isLoadUp

    Box(
        modifier
            .clipToBounds()
            .nestedScroll(connection)
            .draggable(
                rememberDraggableState { connection.drag(it) },
                Orientation.Vertical,
                enabled = alwaysScrollable,
                onDragStopped = { connection.release() },
            )
    ) {
        Box(Modifier.offset { IntOffset(0, state.indicatorOffset.roundToInt()) }) { content() }
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .onSizeChanged { headerHeight = it.height }
                .offset { IntOffset(0, state.indicatorOffset.roundToInt() - headerHeight) }
        ) { headerIndicator(state) }
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { footerHeight = it.height }
                .offset { IntOffset(0, state.indicatorOffset.roundToInt() + footerHeight) }
        ) { footerIndicator(state) }
    }
}
