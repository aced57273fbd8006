/*
 * Provides two shared Compose building blocks for screens: a 48dp header bar whose start-aligned
 * back icon pops the NavController back stack, and a text label drawn next to a coloured vertical
 * pillar. The pillar's height depends on the label, so TextWithPillar keeps the label's measured
 * pixel height in remembered state. The label's size callback writes that state and the pillar
 * reads it, which means the pillar only gets its final height on the composition after the text is
 * first measured.
 */
package com.miteria.cargo.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.ui.RoundedPillarBox

/**
 * Header bar for the top of a screen; canBack defaults to true, so the back icon responds to taps
 * unless a caller passes false.
 */
@Composable
fun Title(navController: NavController, title: String, canBack: Boolean = true) {
    Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
        // Remembered so the same interaction source survives recomposition; passing it together
        // with a null indication makes the back icon clickable with no ripple or press highlight.
        val interactionSource = remember { MutableInteractionSource() }
        // When canBack is false the icon is still drawn but taps are ignored; when it is true each
        // tap pops exactly one destination.
        Image(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).clickable(
                interactionSource = interactionSource, indication = null, enabled = canBack,
                onClick = { navController.popBackStack() }
            ),
            painter = painterResource(R.mipmap.ic_back),
            contentDescription = "返回"
        )
        // Centered by the Box's contentAlignment rather than placed after the icon, so the title
        // stays in the middle of the bar whatever the icon's width.
        Text(
            text = title,
            color = CargoColors.COLOR_FF323232,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * 带单侧边的文本（适用于简单场景）
 * @param pillarColor 单侧边的颜色
 * @param text 要显示的文本
 * @param textColor 文本颜色
 * @param fontSize 字体大小
 */
@Composable
fun TextWithPillar(
    text: String,
    pillarColor: Color = CargoColors.COLOR_FF23B6B0,
    textColor: Color = CargoColors.COLOR_FF323232,
    fontSize: TextUnit = 16.sp
) {
    // 测量文本高度
    var textHeightPx by remember { mutableStateOf(0) }

    // The 24dp minimum keeps the row from collapsing before the text is measured, while the pillar
    // height is still derived from the initial zero.
    Row(
        modifier = Modifier.heightIn(min = 24.dp), // 最小高度约束
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Used to convert the measured pixel height into dp; for example, text 60px tall at
        // density 3 is 20dp, so the pillar is drawn 16dp tall.
        val density = LocalDensity.current

        // 使用外部测量的文本高度
        RoundedPillarBox(
            modifier = Modifier
                .width(6.dp)
                .height(with(density) { textHeightPx.toDp() - 4.dp }), // 转换像素到dp
            color = pillarColor,
            cornerRadius = 1.0f,
            extraPadding = 3.dp
        )

        Spacer(modifier = Modifier.width(8.dp))

        // 基础文本（非Surface）
        BasicText(
            text = text,
            modifier = Modifier.onSizeChanged { size -> // 测量高度
                textHeightPx = size.height
            },
            style = TextStyle(
                color = textColor,
                fontSize = fontSize,
                textAlign = TextAlign.Center
            )
        )
    }
}
