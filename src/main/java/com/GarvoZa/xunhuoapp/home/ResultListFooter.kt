/*
 * Renders the footer row of the result list as a white, full-width box. It shows a loading tip
 * while loading, or an empty-data tip once loading has finished with an empty list.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class ResultListFooter(
    private val loading: Boolean,
    private val list: List<CarPriceVO>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            // Loading takes priority, so the empty tip is hidden while loading even if the list is
            // empty. When neither case holds, the box has no content.
            if (loading) {
                ListFooterTip("加载中…")
            } else if (list.isEmpty()) {
                ListFooterTip("暂无数据")
            }
        }
    }
}
