/*
 * Draws a bottom tab bar made of a white row with rounded top corners and a round center button
 * that floats above it. The caller owns the selection. The bar only reads `selectedTab` and
 * reports taps through `onTabSelected`, so nothing changes on screen until the caller passes a new
 * index back in. The side tabs use indices 0, 1, 3 and 4, each drawn by `NavItem`. Index 2 belongs
 * only to the center button. That button shows an animated resource when `showRemix` is set,
 * otherwise the remote avatar, otherwise a bundled avatar drawable.
 */
package com.GarvoZa.xunhuoapp.page.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.utils.webm.GlideWebp

/**
 * When `selectedTab` is 2, none of the four side tabs match, so all of them draw as unselected.
 * Any other value outside 0, 1, 3 and 4 has the same effect.
 */
@Composable
fun BottomNavBar(
    selectedTab: Int,
    showRemix: Boolean,
    onTabSelected: (Int) -> Unit,
    avatarUrl: String?,
    height: Dp = 50.dp
) {
    // The outer box is at least `height` tall. The row is pinned to its bottom and the center
    // column to its top. The column's -18dp offset moves only where it is drawn, not its measured
    // place, so the button pokes 18dp above the box's top edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = height)
    ) {
        // 白底：height 为下限，内容多时随测量增高
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color.White)
                .padding(start = 27.dp, top = 8.dp, end = 27.dp, bottom = 22.dp)
                .heightIn(min = height),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            NavItem(
                selected = selectedTab == 0,
                selectedIcon = R.drawable.ic_nav_home_selected,
                unselectedIcon = R.drawable.ic_nav_home_unselected,
                label = "首页",
                onClick = { onTabSelected(0) }
            )
            NavItem(
                selected = selectedTab == 1,
                selectedIcon = R.drawable.ic_nav_goods_selected,
                unselectedIcon = R.drawable.ic_nav_goods_unselected,
                label = "货源",
                onClick = { onTabSelected(1) }
            )
            // This fixed 56dp gap leaves room under the floating button. With `SpaceBetween`, the
            // five children sit at equal spacing, so the gap lands in the middle between the
            // second and third tabs.
            Spacer(modifier = Modifier.width(56.dp))
            NavItem(
                selected = selectedTab == 3,
                selectedIcon = R.drawable.ic_nav_order_selected,
                unselectedIcon = R.drawable.ic_nav_order_unselected,
                label = "商城",
                onClick = { onTabSelected(3) }
            )
            NavItem(
                selected = selectedTab == 4,
                selectedIcon = R.drawable.ic_nav_profile_selected,
                unselectedIcon = R.drawable.ic_nav_profile_unselected,
                label = "我的",
                onClick = { onTabSelected(4) }
            )
        }

        // AI 按钮 - 保持悬浮在上方
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-18).dp)
                .width(88.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The white 70dp circle is drawn first, so it sits behind whichever image follows. Its
            // 7dp downward shift lets it peek out below the image as a white ring.
            Box(contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(70.dp)
                        .offset(y = 7.dp)
                        .background(Color.White, CircleShape)
                )
                // For a non-null Boolean, `== true` is the same as testing `showRemix` directly.
                if (showRemix == true) {
                    GlideWebp(
                        resId = R.drawable.remix_of,
                        modifier = Modifier
                            .size(width = 68.dp, height = 73.dp)
                            .clip(CircleShape)
                            .clickable { onTabSelected(2) },
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // `isNullOrBlank` sends null, empty and whitespace-only URLs to the bundled
                    // drawable in the else branch.
                    if (!avatarUrl.isNullOrBlank()) {
                        val context = LocalView.current.context
                        // Both cache keys are built from the URL, so the same avatar URL reuses
                        // its memory and disk entries. A new URL gets new keys and a fresh load.
                        val req = ImageRequest.Builder(context)
                            .data(avatarUrl)
                            .memoryCacheKey("ai_avatar_${avatarUrl}")
                            .diskCacheKey("ai_avatar_${avatarUrl}")
                            .build()
                        // `CircleShape` rounds each corner by 50% of the shorter side. On 68×93dp
                        // that gives a 34dp radius, so the avatar shows as a tall pill rather than
                        // a circle.
                        AsyncImage(
                            model = req,
                            contentDescription = "AI",
                            modifier = Modifier
                                .size(width = 68.dp, height = 93.dp)
                                .clip(CircleShape)
                                .clickable { onTabSelected(2) },
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // This fallback matches the remote avatar's size, crop and click target,
                        // so the bar looks the same whether or not a URL is given.
                        Image(
                            painter = painterResource(id = R.drawable.avatar_home),
                            contentDescription = "AI",
                            modifier = Modifier
                                .size(width = 68.dp, height = 93.dp)
                                .clip(CircleShape)
                                .clickable { onTabSelected(2) },
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }

    }
}

/**
 * Draws one side tab as an icon above its label. Which drawable is shown and the label color both
 * depend only on `selected`.
 */
@Composable
private fun NavItem(
    selected: Boolean,
    selectedIcon: Int,
    unselectedIcon: Int,
    label: String,
    onClick: () -> Unit
) {
    // The color applies to the label only. The icon uses `Color.Unspecified` below, so the
    // selected and unselected drawables keep their own colors.
    val color = if (selected) Color(0xFF090909) else Color(0xFF9AA1A9)
    val icon = if (selected) selectedIcon else unselectedIcon
    // `remember` keeps the same interaction source across recompositions. Paired with `indication
    // = null`, taps give no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }

    // The whole 30dp-wide column is the tap target, so a tap on either the icon or the label calls
    // `onClick`.
    Column(
        modifier = Modifier
            .width(30.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(23.dp),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = label,
            fontSize = 11.sp,
            color = color
        )
    }
}
