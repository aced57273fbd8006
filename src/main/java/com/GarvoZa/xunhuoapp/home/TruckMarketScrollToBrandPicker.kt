/*
 * Makes item index 2 the first visible item when the list is above it, then opens the brand
 * picker. The animation suspends, so navigation waits for it.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController

/** 若列表尚未滚到索引 2 的 item，先动画滚动过去，再进全屏选品牌页 */
internal suspend fun scrollToBrandPicker(
    listState: LazyListState,
    nav: NavController,
) {
    if (listState.firstVisibleItemIndex < 2) {
        listState.animateScrollToItem(2)
    }
    nav.navigate("truck_brand_picker")
}
