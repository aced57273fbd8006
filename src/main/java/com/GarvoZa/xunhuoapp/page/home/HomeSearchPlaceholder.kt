/*
 * Shows a grey hint text while the search text is empty, then always draws the inner content after
 * it.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeSearchPlaceholder(searchText: State<String>, inner: @Composable () -> Unit) {
    if (searchText.value.isEmpty()) {
        Text("搜索货源、车型、商品...", color = Color(0xFFB2B2B5), fontSize = 14.sp, lineHeight = 20.sp)
    }
    // Runs in both cases, so the hint is added alongside the inner content, never in its place.
    inner()
}
