/*
 * Keeps a chat list pinned to its last item while the keyboard slides open, driven by the IME
 * bottom inset that a flow emits. The first positive value after zero checks whether the tail item
 * is visible. If it is and the user is not dragging, following is switched on. Each later change
 * scrolls back to the tail and records the time. The shared refs keep the previous inset, the
 * opening flag and the last change time between emissions.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class KeyboardFollowCollector(
    private val lastBottom: Ref.IntRef,
    private val listState: LazyListState,
    private val isOpening: Ref.BooleanRef,
    private val lastChangeTime: Ref.LongRef,
    private val scope: CoroutineScope,
    private val userDraggingDelegate: MutableState<Boolean>,
    private val followBottomDuringImeDelegate: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val now = System.currentTimeMillis()

        // 键盘开始弹出（首个 >0 事件到来）
        if (value > 0 && lastBottom.element == 0) {
            Log.d("keyboard", "键盘弹出开始")

            val totalItems = listState.layoutInfo.totalItemsCount
            // With an empty list the index clamps to 0 and no items are visible, so following
            // stays off.
            val tailIndex = (totalItems - 1).coerceAtLeast(0)
            val atBottomNow = listState.layoutInfo.visibleItemsInfo.any { it.index == tailIndex }

            Log.d("list-tail", atBottomNow.toString())

            isOpening.element = true
            lastChangeTime.element = now
            followBottomDuringImeDelegate.value = atBottomNow && !userDraggingDelegate.value
        }

        // bottom 发生变化（动画推进/收起）
        if (value > 0 && value != lastBottom.element) {
            lastChangeTime.element = now
            if (followBottomDuringImeDelegate.value) {
                listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
            }
        }

        // 动画结束判定（键盘弹出中）
        if (isOpening.element) {
            // Each emission while opening starts a check. After 250 ms it ends the opening phase
            // only if nothing changed in the last 240 ms, so a still-moving animation keeps
            // following alive.
            scope.launch {
                delay(250)
                if (System.currentTimeMillis() - lastChangeTime.element >= 240) {
                    isOpening.element = false
                    followBottomDuringImeDelegate.value = false
                }
            }
        }

        // 收起时重置
        if (value == 0 && lastBottom.element > 0) {
            followBottomDuringImeDelegate.value = false
            isOpening.element = false
        }

        // This is stored last, so every check above compares against the previous emission.
        lastBottom.element = value
    }
}
