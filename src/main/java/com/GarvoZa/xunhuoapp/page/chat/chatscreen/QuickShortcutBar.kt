/*
 * Renders a horizontally scrolling row of four shortcut chips for the chat screen, each wired to a
 * caller-supplied callback. QuickShortcutBar builds a fixed list of icon, label and callback
 * entries and hands each one to QuickShortcutItem inside a LazyRow. The item picks its styling by
 * comparing its label against two string literals, so the labels here and in the item must stay
 * identical.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt.dropShadow

@Composable
fun QuickShortcutBar(
    modifier: Modifier = Modifier,
    onFindGoods: () -> Unit,
    onCheckGreenChannel: () -> Unit,
    onDriverHealth: () -> Unit,
    onLawConsult: () -> Unit
) {
    // The list is rebuilt on every recomposition, and its order is the on-screen order from left
    // to right.
    val shortcuts = listOf(
        ShortcutData(R.drawable.ic_profile_goods_driver_health, "司机健康", onDriverHealth),
        ShortcutData(R.drawable.ic_profile_goods_legal_consulting, "法律咨询", onLawConsult),
        ShortcutData(R.drawable.ic_profile_goods_source_d, "找货源", onFindGoods),
        ShortcutData(R.drawable.ic_profile_goods_green, "查绿通", onCheckGreenChannel),
    )
    // The caller's modifier is applied first, then the 6dp bottom padding. Chips are 8dp apart,
    // with 4dp of padding at each end of the row.
    androidx.compose.foundation.lazy.LazyRow(
        modifier = modifier
            .padding(bottom = 6.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No key is given, so items are tracked by their position in the list.
        items(shortcuts) { data ->
            QuickShortcutItem(data.iconRes, data.label, data.onClick)
        }
    }
}

@Composable
private fun QuickShortcutItem(
    iconRes: Int,
    label: String,
    onClick: () -> Unit
) {
    // One shape is shared by the shadow, clip, background, border and Surface so that all their
    // rounded edges line up.
    val shape = RoundedCornerShape(11.dp)
    // 司机健康、法律咨询使用渐变背景和白色边框
    val useGradient = label == "司机健康" || label == "法律咨询"
    
    // The Surface is transparent with zero elevation, so the visible fill and shadow come only
    // from the modifier chain. The height is fixed at 40dp while the width follows the content,
    // and clickable comes after clip so the ripple stays inside the rounded shape.
    Surface(
        modifier = Modifier
            .height(40.dp)
            .wrapContentWidth()
            .dropShadow(
                Color(0xFF000000),
                0.1f,
                4f,
                0f,
                0f,
                1.2f,
                shape
            )
            .clip(shape)
            .then(
                if (useGradient) {
                    // The gradient runs from top to bottom, and the 1dp white border is drawn over
                    // it.
                    Modifier
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFFE4FFFD), // 浅蓝色
                                    Color(0xFFF4FFFE)  // 白色（底部）
                                )
                            ),
                            shape = shape
                        )
                        .border(
                            width = 1.dp,
                            color = Color.White,
                            shape = shape
                        )
                } else {
                    Modifier.background(Color.White, shape)
                }
            )
            .clickable { onClick() },
        shape = shape,
        color = Color.Transparent,
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 11dp radius on an 18dp box exceeds half its side (9dp), so the corners clamp to a
            // full circle.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(shape = RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description because the label text beside it carries the
                // meaning.
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(modifier = Modifier.width(6.dp))
            // The text colour follows the same useGradient flag. maxLines = 1 keeps the label on
            // one line within the fixed height, so longer labels widen the chip instead.
            Text(
                text = label,
                color = if (useGradient) Color(0xFF3FC5BE) else Color(0xFF333333),
                fontSize = 13.sp,
                maxLines = 1
            )
        }
    }
}
