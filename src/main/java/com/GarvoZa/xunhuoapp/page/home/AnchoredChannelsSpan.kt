package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
public class AnchoredChannelsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * The scope passes through unchanged; the span lambda sees the item, not i, which must be in
     * range.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): androidx.compose.foundation.lazy.grid.GridItemSpan =
        span(scope, items[i])
}
