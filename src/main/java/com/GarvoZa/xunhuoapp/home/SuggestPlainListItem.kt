/*
 * Draws one row of the suggestion list. The row shows the platform text of the CarPriceVO at the
 * given index, with the keyword passed to highlighted. Tapping the row hands that same text to
 * onClickPlatform.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

private class SuggestPlainListItem(
    private val items: List<CarPriceVO>,
    private val onClickPlatform: (String) -> Unit,
    private val keyword: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or items[index] throws; a null platform is shown and sent
        // as an empty string.
        val vo = items[index]
        // Keyed on the callback and vo, so the click lambda is kept across recompositions and
        // rebuilt only when either key changes.
        val onClick = remember(onClickPlatform, vo) { { onClickPlatform(vo.platform.orEmpty()) } }

        Box(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)   // 点了就拿 vo 的“平台”去填
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = highlighted(
                    vo.platform.orEmpty(),        // 建议候选 = 平台别名
                    keyword,
                    Color(0xFF353535),
                    CommonTheme.baseColor,
                    /* bold = */ false
                ),
                fontSize = 16.sp
            )
        }
        // The Divider sits outside the Box, so it is drawn after every row and is not part of the
        // clickable area.
        Divider(color = Color(0xFFF3F3F3))
    }
}
