/*
 * Draws one 45dp row of a lazy region list from items[index]. The row gets selectBg when its
 * region equals selectedRegion, and the name is colored by its selected, disabled or normal state.
 * An optional check icon follows the name. Clicks go through a remembered RegionClickAction.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.data.Region
import com.miteria.cargo.theme.CargoColors

/**
 * 区域列表中的一项：选中时高亮，点击时选择已开放的区域。
 */
@Composable
fun LazyItemScope.RegionListItem(
    index: Int,
    items: List<Region>,
    selectedRegion: Region?,
    selectBg: Color,
    paddingAppend: Dp,
    onRegionSelected: (Region) -> Unit,
    modifier: Modifier,
    hasChecked:Boolean
) {
    val region = items[index]
    // Uses ==, so the match follows Region's equals, and a null selectedRegion matches no row.
    val isSelected = selectedRegion == region

    val rowBackground = if (isSelected) selectBg else Color.Transparent
    val enabled = region.enable

    // The start padding comes after the background, so the background still fills the indented
    // part of the row.
    val clickableModifier = Modifier
        .fillMaxWidth()
        .height(45.dp)
        .background(rowBackground)
        .padding(start = paddingAppend)

    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on all three inputs, so a new action is built only when one of them changes.
    val onClick = remember(enabled, onRegionSelected, region) {
        RegionClickAction(enabled, onRegionSelected, region)
    }

    // indication = null removes the press feedback, and the inner padding lies inside the
    // clickable area.
    Box(
        modifier = clickableModifier
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 16.dp,end = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = region.name,
                color = when {
                    // Selection is checked first, so a selected disabled region gets the selected
                    // color.
                    isSelected -> CargoColors.COLOR_FF23B6B0
                    !enabled -> CargoColors.COLOR_FF959595
                    else -> CargoColors.COLOR_FF323232
                },
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier =  modifier.weight(1f)
                )
            // The icon follows isSelected, and when hasChecked is false no icon is drawn.
            if (hasChecked){
                Image(
                    painter = painterResource(if (isSelected)R.mipmap.ic_detail_publisher_real_name else R.mipmap.ic_un_check),
                    contentDescription = "区县选择",
                    modifier = Modifier.size(16.dp),

                )
            }

        }


    }

}
