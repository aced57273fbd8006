/*
 * Draws one avatar in a horizontal lazy row: a 60dp circular image loaded from the small avatar
 * URL, with a teal ring when its index equals the shared selection. Tapping writes the index into
 * that state. Items reading the selection then redraw, so only one ring shows.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.chat.AvatarVO

@Composable
fun LazyItemScope.ChangeAvatarItem(
    items: List<AvatarVO>,
    selectedAvatarIndex: androidx.compose.runtime.MutableIntState,
    context: android.content.Context,
    index: Int,
) {
    val vo = items[index]
    // Selection is by position, so reordering the items moves the highlight to whatever now sits
    // at that index.
    val isSelected = (selectedAvatarIndex.intValue == index)
    val borderColor = if (isSelected) Color(0xFF3FC5BE) else Color.Transparent

    AsyncImage(
        model = ImageRequest.Builder(context).data(vo.smallAvatar).crossfade(true).build(),
        contentDescription = "avatar_$index",
        modifier = Modifier
            .size(60.dp)
            .padding(2.dp)
            .clip(CircleShape)
            .border(2.dp, borderColor, CircleShape)
            .clickable { selectedAvatarIndex.intValue = index },
        error = painterResource(R.drawable.avatar_mini),
        contentScale = ContentScale.Crop
    )
    // The spacer follows every item, including the last, which gives 14dp gaps.
    androidx.compose.foundation.layout.Spacer(Modifier.width(14.dp))
}
