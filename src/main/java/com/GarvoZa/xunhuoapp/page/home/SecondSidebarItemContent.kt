/*
 * Draws one row of a second-level category sidebar built as a lazy list. The class holds the
 * category nodes, the index of the selected one and a click callback, and its Content extension is
 * called once per list index. Each row compares its index with the selected index to decide
 * whether it is selected, directly above it, or directly below it. That choice drives the corner
 * rounding, background, indicator color, text color and a debug log line. Tapping a row passes its
 * node to the callback.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode

/**
 * The selected index is fixed for this instance, so a selection change needs a new instance with
 * the new index.
 */
class SecondSidebarItemContent(
    private val items: List<GreenCategoryNode>,
    private val selectedIndex: Int,
    private val onClickSecond: (GreenCategoryNode) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        val isSelected = index == selectedIndex
        // With selectedIndex 3, index 2 is the top neighbor and index 4 is the bottom neighbor.
        val isNeighborTop = index == selectedIndex - 1
        val isNeighborBottom = index == selectedIndex + 1

        // Runs whenever the item's position relative to the selection changes
        LaunchedEffect(isSelected, isNeighborTop, isNeighborBottom) {
            // Only the log line depends on these keys, so the effect re-logs a row only when its
            // role changes.
            val currentId = item.id
            if (isSelected) {
                android.util.Log.d("SecondSidebar", "onClickableItems SELECTED -> catalogName=${item.catalogName} id=${currentId}")
            } else if (isNeighborTop || isNeighborBottom) {
                android.util.Log.d("SecondSidebar", "onClickableItems NEIGHBOR(${if (isNeighborTop) "top" else "bottom"}) -> catalogName=${item.catalogName} id=${currentId}")
            } else {
                android.util.Log.d("SecondSidebar", "onClickableItems RENDER  -> catalogName=${item.catalogName} id=${currentId}")
            }
        }

        // Only the corner that touches the selected row is rounded. The row below gets a rounded
        // top-end, and the row above gets a rounded bottom-end.
        val shape = RoundedCornerShape(
            topEnd = if (isNeighborBottom) 10.dp else 0.dp,
            bottomEnd = if (isNeighborTop) 10.dp else 0.dp
        )
        val itemBg = if (isSelected) Color.White else Color(0xFFF5F6FA)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(itemBg, shape)
                .clickable { onClickSecond(item) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Vertical oval-like selection indicator
            val ovalHeight = 24.dp
            val ovalWidth = 8.dp
            // A 12dp radius on the end side only gives the 24dp-tall bar a semicircular right
            // edge.
            val ovalShape = RoundedCornerShape(topEnd = ovalHeight / 2, bottomEnd = ovalHeight / 2)
            Box(
                modifier = Modifier
                    .offset(x = -ovalWidth / 2) // shifted left by half its width
                    .width(ovalWidth)
                    .height(ovalHeight)
                    .clip(ovalShape)
                    .background(if (isSelected) Color(0xFF3FC5BE) else Color.Transparent)
            )
            // Takes the rest of the row width, so the label is centered in the space after the
            // indicator.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // A null catalogName shows as an empty label, and long names wrap to at most two
                // lines.
                Text(
                    text = item.catalogName ?: "",
                    color = if (isSelected) Color(0xFF3FC5BE) else Color(0xFF424844),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
            }
        }
    }
}
