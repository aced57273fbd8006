/*
 * Draws a route card for a cargo item, with a pickup location block, a destination block and a
 * distance row stacked in a column. The pickup block reports its label position and its own
 * measured height into remembered state. The column's drawBehind reads that state to paint a
 * vertical dashed connector. Because the values only arrive after layout, the first frame draws no
 * line, and the connector appears once both measurements are non-zero. Distance text, the loading
 * flag and the click callback pass straight through to DistanceInfoRow.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.theme.CargoColors

@Composable
internal fun BoxWithConstraintsScope.TransportRouteCard(
    cargo: CargoItem,
    distanceToPickup: String,
    isLoadingDistance: Boolean,
    onDistanceLoadLocalClick: () -> Unit
) {
    var fromLabelHeight by remember { mutableStateOf(0) }
    // Y offset in pixels reported by the pickup label's callback; the connector starts at this
    // height.
    var lineStartY by remember { mutableStateOf(0) }
    // Height in pixels of the Box around the pickup item only, not of the whole column.
    var columnHeight by remember { mutableStateOf(0) }

    Column(
        // Dashed connector from the pickup label down past the pickup block
        modifier = Modifier.drawBehind {
            if (columnHeight > 0 && lineStartY > 0) {
                val circleSizePx = 6.dp.toPx()
                val circleOffsetXPx = 7.dp.toPx()
                // The line's x sits at the centre of a 6dp circle offset by 7dp, so 10dp; at
                // density 2 that is 20px.
                val circleCenterXPx = circleOffsetXPx + circleSizePx / 2
                val lineStartYPx = lineStartY.toFloat()
                // Ending 18dp below the pickup box carries the line across the 16dp spacer and 2dp
                // into the destination item.
                val lineEndYPx = columnHeight.toFloat() + 18.dp.toPx()
                
                // Stroke width and dash lengths are raw pixels, so they do not scale with screen
                // density.
                drawLine(
                    color = CargoColors.COLOR_FFECECEC,
                    start = Offset(circleCenterXPx, lineStartYPx),
                    end = Offset(circleCenterXPx, lineEndYPx),
                    strokeWidth = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                )
            }
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> columnHeight = size.height },
            contentAlignment = Alignment.TopStart
        ) {
            LocationItem(
                label = "装",
                city = cargo.fromCity,
                district = cargo.fromDistrict,
                detail = cargo.fromDetail,
                labelColor = CargoColors.COLOR_FF23B6B0,
                onLabelPositioned = { height, y ->
                    fromLabelHeight = height
                    lineStartY = y
                }
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        LocationItem(
            label = "卸",
            city = cargo.toCity,
            district = cargo.toDistrict,
            detail = cargo.toDetail,
            labelColor = CargoColors.COLOR_FFFCA337
        )
        Spacer(modifier = Modifier.height(16.dp))
        DistanceInfoRow(
            cargo = cargo,
            distanceToPickup = distanceToPickup,
            isLoadingDistance = isLoadingDistance,
            onDistanceLoadLocalClick = onDistanceLoadLocalClick
        )
    }
}
