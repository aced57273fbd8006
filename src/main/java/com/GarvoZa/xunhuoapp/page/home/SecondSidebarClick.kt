/*
 * Wraps a callback so that calling the returned function hands the node given here to
 * onClickSecond.
 */
package com.GarvoZa.xunhuoapp.page.home

import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode

internal fun secondSidebarClick(
    onClickSecond: (GreenCategoryNode) -> Unit,
    node: GreenCategoryNode,
): () -> Unit =
    object : () -> Unit {
        override fun invoke() {
            onClickSecond(node)
        }
    }
