/*
 * Draws one cell of the brand quick-pick row. The cell shows the brand at index i as a 76×77 dp
 * white rounded card, with its image above its name. It compares the brand's id with selectedId to
 * decide whether to draw a teal border. Any tap passes that brand to onClickBrand.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.api.home.CategoryVO

/**
 * Image edge length; together with the 6 dp spacer and one line of 14 sp text it fits inside the
 * 77 dp card height.
 */
private val BrandQuickImageSize = 38.dp

/** 品牌快选 Row 内单格。 */
internal class BrandQuickRowItem(
    private val items: List<CategoryVO>,
    private val selectedId: Long?,
    private val onClickBrand: (CategoryVO) -> Unit
) {
    /**
     * Called by the lazy row for each index; i must lie within items, or List.get throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val brand = items[i]
        // For example, selectedId 5 marks only the brand whose id is 5, while a null selectedId
        // marks no brand that has an id.
        val selected = brand.id == selectedId
        // clickable comes after clip, so the tap ripple stays inside the 12 dp rounded corners,
        // and the border repeats that shape so it follows the clipped edge.
        Box(
            modifier = Modifier
                .size(width = 76.dp, height = 77.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .then(
                    if (selected) Modifier.border(
                        1.dp,
                        Color(0xFF23B6B0),
                        RoundedCornerShape(12.dp)
                    ) else Modifier
                )
                .clickable { onClickBrand(brand) },
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Coil loads catalogFileUrl asynchronously and crops it to fill the square; a
                // missing name gives an empty content description.
                AsyncImage(
                    model = brand.catalogFileUrl,
                    contentDescription = brand.catalogName ?: "",
                    modifier = Modifier.size(BrandQuickImageSize),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Long names are cut to one line with an ellipsis so every card keeps the same
                // height.
                Text(
                    text = brand.catalogName ?: "",
                    color = Color(0xFF000401),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
