/*
 * Renders one suggestion row for a lazy list: it picks the item at index, shows its name through
 * highlighted with the keyword and two colors, makes the padded row clickable, and then emits a
 * divider.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

// One suggestion row: the name with the keyword highlighted, followed by a divider.
@Composable
fun LazyItemScope.SuggestPlainListItemContent(
    items: List<GreenItemVO>,
    onClick: (GreenItemVO) -> Unit,
    keyword: String,
    index: Int
) {
    // Indexing throws if index is outside items, so the caller must pass a valid position.
    val item = items[index]
    val modifier = Modifier.fillMaxWidth()
    // clickable comes before padding, so the padded area is also part of the tap target.
    val boxMod = modifier
        .clickable {
            onClick(item)
        }
        .padding(horizontal = 16.dp, vertical = 14.dp)


    Box(
        boxMod,
        contentAlignment = Alignment.CenterStart
    ) {
        // A null name is passed to highlighted as an empty string.
        Text(
            text = highlighted(
                item.name.orEmpty(),
                keyword,
                Color(0xFF353535),
                Color(0xFF7D6AED)
            ),
            fontSize = 16.sp
        )

    }

    // The divider sits outside the clickable Box, so tapping it does not call onClick.
    Divider(color = Color(0xFFF3F3F3))
}
