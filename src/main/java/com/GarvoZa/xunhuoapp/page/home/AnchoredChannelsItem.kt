package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class AnchoredChannelsItem(
    private val items: List<Any?>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, i: Int) {
        // Unchecked cast: a non-String item throws ClassCastException.
        val ch = (items[i] as String)
        // The chip is selected only when the name equals selected exactly.
        ChannelChip(
            ch,
            ch == selected,
            { onSelect(ch) },
        )
    }
}
