package com.GarvoZa.xunhuoapp.page.home

import android.util.Log

import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode

import kotlinx.coroutines.CoroutineScope

// region 行内选中态日志
internal fun secondSidebarLog(
    idx: Int,
    selectedIndex: Int,
    active: Boolean,
    activeTop: Boolean,
    activeBottom: Boolean,
    node: GreenCategoryNode,
): suspend CoroutineScope.() -> Unit = {
    Log.d(
        "SecondSidebar",
        "item index=$idx, selectedIndex=$selectedIndex, active=$active, activeTop=$activeTop, activeBottom=$activeBottom, name=${node.catalogName}"
    )
}
// endregion
