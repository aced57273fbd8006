/*
 * Renders the tags a user has picked as a grid of removable pill-shaped chips, under an optional
 * header that shows the tag count and a "vehicle in use" toggle. SelectedTagsSection puts at most
 * `columns` equal-width chips in each FlowRow line. It pads the last line with invisible boxes so
 * chips there keep the same width. It holds no selection state of its own: removals and toggle
 * taps go back through callbacks, and the toggle's checked look is derived from `selectedTags` on
 * every recomposition. SelectedTagItem is a standalone chip with the same styling.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.theme.CargoColors

@Composable
fun SelectedTagsSection(
    selected: Boolean = true,
    selectedTags: List<String>,
    onRemoveTag: (String) -> Unit,
    vehicle: Vehicle? = null,
    columns: Int = 3,
    onCheckedChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
    ) {
        // 标题行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When `selected` is false the Row has no children, but its 10dp bottom padding still
            // leaves a gap above the grid.
            if (selected) {
                val headerText = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = CargoColors.COLOR_FF000401)) {
                        append("已选")
                    }
                    withStyle(style = SpanStyle(color = CargoColors.COLOR_FFB2B2B5)) {
                        // The second span shows the list size in grey, so five tags give "(5个)"
                        // after the black label.
                        append("(${selectedTags.size}个)")
                    }
                }
                Text(text = headerText, fontSize = 14.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Passing a remembered source together with `indication = null` makes the icon
                    // clickable without a ripple.
                    val source = remember { MutableInteractionSource() }
                    // Checked only when both the length tag and the model tag are present. The
                    // length tag is `carLength` interpolated with the "米" suffix, so a length that
                    // prints as 4.2 must appear as "4.2米". With no vehicle it is always unchecked.
                    val checked = vehicle != null &&
                            selectedTags.contains("${vehicle.carLength}米") &&
                            selectedTags.contains(vehicle.carModel)
                    Image(
                        painter = painterResource(if (checked) R.mipmap.ic_detail_publisher_real_name else R.mipmap.ic_un_check),
                        contentDescription = "我的在用车辆",
                        modifier = Modifier.size(16.dp).clickable(interactionSource = source, indication = null) {
                            // Without a vehicle a tap only shows a toast and never reaches
                            // onCheckedChange.
                            if (vehicle == null) {
                                showToast("请前往我的车辆管理中设置在用车辆")
                            } else {
                                // The inverted derived state is reported, not stored. The icon
                                // changes only after the caller adds or removes the matching tags
                                // and passes the new list back.
                                onCheckedChange(!checked)
                            }
                        }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "我的在用车辆", color = CargoColors.COLOR_FF656565, fontSize = 14.sp)
                }
            }
        }

        // 网格：按 columns 列排列
        FlowRow (
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = columns
        ) {
            // Chips are emitted by position with no key. A duplicate tag string renders twice, and
            // either chip reports the same string to onRemoveTag.
            selectedTags.forEach { tag ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(100))
                        .background(CargoColors.COLOR_FFE4FFFD, shape = RoundedCornerShape(100))
                        .border(
                            0.8.dp,
                            CargoColors.COLOR_FF23B6B0,
                            shape = RoundedCornerShape(100)
                        )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The weight gives the text whatever width the icon and spacer leave, and
                        // single-line ellipsis keeps the remove icon from being pushed out of the
                        // chip.
                        Text(
                            text = tag,
                            modifier = Modifier.weight(1f),
                            color = CargoColors.COLOR_FF23B6B0,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // This source is remembered by its position in the loop, so it stays with
                        // the slot rather than with the tag text when the list changes.
                        val removeSource = remember { MutableInteractionSource() }
                        Image(
                            painter = painterResource(R.mipmap.ic_filter_selected_delete),
                            contentDescription = "移除",
                            modifier = Modifier
                                .size(16.dp)
                                .clickable(interactionSource = removeSource, indication = null) { onRemoveTag(tag) }
                        )
                    }
                }
            }

            // 用空白占位补满最后一行，使各列对齐
            val remainder = selectedTags.size % columns
            // Example: 7 tags with 3 columns leave a remainder of 1, so 2 empty boxes are added.
            // The last chip then takes a third of the row instead of the full width. An empty list
            // or an exact multiple of columns adds nothing.
            if (remainder > 0) {
                repeat(columns - remainder) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(34.dp)
                    )
                }
            }
        }
    }
}

/**
 * Unlike the chips in the section, this one fills whatever width its caller gives it, and its text
 * has neither weight nor a line limit.
 */
@Composable
fun SelectedTagItem(
    text: String,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The padding comes after clip, background and border, so the 12dp inset sits inside the pill
    // outline rather than around it.
    Box(
        modifier = modifier

            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(100))
            .background(CargoColors.COLOR_FFE4FFFD, shape = RoundedCornerShape(100))
            .border(
                0.8.dp,
                CargoColors.COLOR_FF23B6B0,
                shape = RoundedCornerShape(100)
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = text, color = CargoColors.COLOR_FF23B6B0, fontSize = 14.sp)
            val removeSource = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(R.mipmap.ic_filter_selected_delete),
                contentDescription = "移除",
                modifier = Modifier
                    .size(16.dp)
                    .clickable(interactionSource = removeSource, indication = null) { onRemove() }
            )
        }
    }
}
