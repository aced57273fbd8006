/*
 * Small stateless building blocks for the cargo forms: decorative pieces, address fields and
 * selectable tags. None of them keeps selection or text state; each draws what it is given and
 * reports taps through callbacks, leaving the caller to update its own state and recompose. The
 * two container pieces only set up a Column or FlowRow and hand their inputs to a separate content
 * object whose Content() draws the inside.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miteria.cargo.theme.CargoColors
import kotlin.math.roundToInt

/** The coloured bar beside a section title; cornerRadius 1 rounds it fully. */
@Composable
fun RoundedPillarBox(modifier: Modifier, color: Color, cornerRadius: Float, extraPadding: Dp) {
    // The percent is cornerRadius * 50 rounded: 1 gives 50%, a full semicircle on the short side,
    // and 0.5 gives 25%. The vertical padding comes before the background, so it shortens the
    // painted bar by extraPadding at each end.
    Box(
        modifier
            .padding(vertical = extraPadding)
            .background(color, RoundedCornerShape(percent = (cornerRadius * 50).roundToInt()))
    )
}

/** A price: the small currency sign, then the amount in large bold type. */
@Composable
fun PriceTextCombo(prefix: String, price: String, prefixSize: TextUnit, priceSize: TextUnit) {
    Text(
        buildAnnotatedString {
            // Both spans share the price colour set on the Text; only size and weight differ.
            withStyle(SpanStyle(fontSize = prefixSize)) { append(prefix) }
            withStyle(SpanStyle(fontSize = priceSize, fontWeight = FontWeight.Bold)) { append(price) }
        },
        color = CargoColors.PRICE_COLOR
    )
}

/** 出发地 / 目的地 with the swap icon between them. */
@Composable
fun AddressSelection(
    fromLocation: String,
    toLocation: String,
    onFromClick: () -> Unit,
    onToClick: () -> Unit,
    onSwap: () -> Unit,
    modifier: Modifier = Modifier,
    forTruck: Boolean = false
) {
    Column(modifier) {
        // The arguments go by position in the content object's order, which differs from this
        // function's parameter order, so check each slot when adding one.
        with(AddressSelectionContent(fromLocation, onFromClick, forTruck, onSwap, toLocation, onToClick)) { Content() }
    }
}

/** One end of the route: its title over the chosen place, or the placeholder while none is chosen. */
@Composable
fun AddressField(
    city: String,
    onClick: () -> Unit,
    title: String,
    placeholder: String,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // A remembered interaction source with null indication makes the field clickable without a
    // ripple; when enabled is false, taps are ignored.
    Column(
        modifier.clickable(remember { MutableInteractionSource() }, null, enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = CargoColors.COLOR_FF959595, fontSize = 12.sp)
        // A blank city, including one of only spaces, shows the placeholder in the lighter grey
        // instead of the city.
        Text(
            city.ifBlank { placeholder },
            color = if (city.isBlank()) CargoColors.COLOR_FFB2B2B5 else CargoColors.COLOR_FF323232,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** The options as tags, four to a row, chosen as [mode] says. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SelectableTagRow(
    options: List<String>,
    selectedOptions: List<String>,
    onOptionsSelected: (List<String>) -> Unit,
    mode: SelectionMode = SelectionMode.Multiple,
    rightAlign: Boolean = false
) {
    // columns feeds both the FlowRow's row limit and the content object, so changing it here keeps
    // the two in step; for example nine options make rows of 4, 4 and 1.
    val columns = 4
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (rightAlign) Arrangement.spacedBy(8.dp, Alignment.End) else Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = columns
    ) {
        with(
            SelectableTagRowContent(options, columns, selectedOptions, true, emptyList(), false, 0xFFF7FAFA, mode, onOptionsSelected)
        ) { Content() }
    }
}

/** One option; a tap reports the state it asks for. */
@Composable
fun SelectableTag(
    text: String,
    isShowBorder: Boolean,
    selected: Boolean,
    enable: Boolean,
    defaultBgColor: Long,
    onClick: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape is shared by background and border so the two outlines match.
    val shape = RoundedCornerShape(100)
    Box(
        modifier
            .height(34.dp)
            .background(if (selected) CargoColors.COLOR_FFE4FFFD else Color(defaultBgColor), shape)
            .border(0.8.dp, if (selected && isShowBorder) CargoColors.COLOR_FF23B6B0 else Color.Transparent, shape)
            .clickable(remember { MutableInteractionSource() }, null, enabled = enable) { onClick(!selected) },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = when {
                // A disabled tag is greyed even when selected, because the enable check comes
                // first.
                !enable -> CargoColors.COLOR_FFB2B2B5
                selected -> CargoColors.COLOR_FF23B6B0
                else -> CargoColors.COLOR_FF4B4A4E
            },
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}
