/*
 * Draws one lazy-list entry from items[index]. It shows a cropped 72dp thumbnail, loaded
 * asynchronously from the file URL, beside a column holding the name and the alias label, with a
 * thin divider after it. Null name or alias fields show as empty text rather than failing.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

// region 右侧商品列表项
@Composable
internal fun LazyItemScope.GreenChannelRightListItem(
    items: List<GreenItemVO>,
    index: Int,
) {
    // index must lie within items, or this lookup throws, so the caller should take index from
    // this same list.
    val vo = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = vo.fileUrl,
            contentDescription = vo.name ?: "",
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.width(16.dp))

        // weight(1f) gives the text column the width left after the 72dp image, the 16dp gap and
        // the 28dp of horizontal padding, so long text ellipsizes instead of widening the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // The name keeps to one line and the alias to two, each ending with an ellipsis when
            // cut.
            Text(
                text = vo.name ?: "",
                color = Color(0xFF212121),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Spacer(Modifier.height(6.dp))

            // A null alias still shows the label, with nothing after it.
            Text(
                text = "别名：${vo.alias ?: ""}",
                color = Color(0xFF989898),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }

    // The inset comes from start padding that matches the row's 14dp; startIndent stays zero.
    Divider(
        modifier = Modifier.padding(start = 14.dp),
        color = Color(0xFFF3F3F3),
        thickness = 0.8.dp,
        startIndent = 0.dp
    )
}
// endregion
