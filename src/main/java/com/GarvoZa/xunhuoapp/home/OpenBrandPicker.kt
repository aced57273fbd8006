/*
 * Scrolls to the sticky filter header, but only if the list has not reached it yet, then opens the
 * brand picker route.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController

internal suspend fun openBrandPicker(listState: LazyListState, nav: NavController) {
    // 先滚到筛选吸顶项（索引 2），再进入品牌选择页
    if (listState.firstVisibleItemIndex < 2) {
        listState.animateScrollToItem(2)
    }
    nav.navigate("truck_brand_picker")
}
