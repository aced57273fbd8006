/*
 * Renders one channel entry of a horizontal lazy list, looked up by index: the channel name, then
 * a short underline bar if that name equals the selected one. Taps are passed back through
 * onSelect. The caller owns the selection state, and this class only compares against the string
 * it was built with. A new selection therefore shows only once the item is rebuilt with the new
 * value.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `ChannelsTabRow` 中 `items { }` 的单个频道项。
 */
internal class ChannelsTabRowItem(
    private val items: List<String>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws. Selection is decided by string equality, so
        // duplicate names in items would all appear selected.
        val item = items[index]
        val isSelected = item == selected
        // Padding comes before clickable in the chain, so the 16dp gap to the next item is outside
        // the tap area.
        val itemModifier = Modifier
            .padding(end = 16.dp)
            .clickable { onSelect(item) }
        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = item,
                color = if (isSelected) Color(0xFF7D6AED) else Color(0xFF333333),
                fontSize = if (isSelected) 18.sp else 16.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
            Spacer(modifier = Modifier.height(4.dp))
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .width(24.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF7D6AED)),
                )
            } else {
                // This 3dp spacer matches the height of the selected bar, so selected and
                // unselected items keep the same total height and their text stays aligned.
                Spacer(modifier = Modifier.height(3.dp))
            }
        }
    }
}
