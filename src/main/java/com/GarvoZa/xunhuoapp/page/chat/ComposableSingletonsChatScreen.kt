/*
 * Defines a reusable lazy-list item lambda that emits only a Spacer one dp high, so a list can add
 * a thin gap as an item.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val oneDpSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(1.dp))
}
