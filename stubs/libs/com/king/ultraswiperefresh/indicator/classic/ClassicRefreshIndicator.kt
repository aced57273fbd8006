/*
 * Stand-in for the UltraSwipeRefresh library (no registry serves it): the plain header and footer
 * indicators, a line of text that tells the pull's state.
 */
package com.king.ultraswiperefresh.indicator.classic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.king.ultraswiperefresh.UltraSwipeFooterState
import com.king.ultraswiperefresh.UltraSwipeHeaderState
import com.king.ultraswiperefresh.UltraSwipeRefreshState

@Composable
fun ClassicRefreshHeader(state: UltraSwipeRefreshState, modifier: Modifier = Modifier) =
    IndicatorText(
        when (state.headerState) {
            UltraSwipeHeaderState.PullDownToRefresh -> "下拉可以刷新"
            UltraSwipeHeaderState.ReleaseToRefresh -> "释放立即刷新"
            UltraSwipeHeaderState.Refreshing -> if (state.isFinishing) "刷新完成" else "正在刷新..."
        },
        modifier,
    )

@Composable
fun ClassicRefreshFooter(state: UltraSwipeRefreshState, modifier: Modifier = Modifier) =
    IndicatorText(
        when (state.footerState) {
            UltraSwipeFooterState.PullUpToLoad -> "上拉加载更多"
            UltraSwipeFooterState.ReleaseToLoad -> "释放立即加载"
            UltraSwipeFooterState.Loading -> if (state.isFinishing) "加载完成" else "正在加载..."
        },
        modifier,
    )

@Composable
private fun IndicatorText(text: String, modifier: Modifier) =
    Box(modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        BasicText(text, style = TextStyle(color = Color(0xFF666666), fontSize = 14.sp))
    }
