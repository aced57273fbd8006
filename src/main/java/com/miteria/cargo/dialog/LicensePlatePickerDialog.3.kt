package com.miteria.cargo.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miteria.cargo.base.VehicleConst
import com.miteria.cargo.theme.CargoColors

// Grid of province abbreviations, six per row, followed by the confirm and delete buttons.
@Composable
fun ProvinceKeyboard(
    onProvinceSelected: (String) -> Unit,
    onConfirm: () -> Unit,
    onDelete: () -> Unit = {}
) {
    val provinces = VehicleConst.PROVINCE_ABBREVIATIONS
    // Ceiling division into rows of six: 13 entries give (13 + 5) / 6 = 3 rows, and an empty list
    // gives 0 rows.
    val rowCount = (provinces.size + 5) / 6
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        for (rowIndex in 0 until rowCount) {
            val start = rowIndex * 6
            // minOf stops the final slice at the end of the list, because that row may hold fewer
            // than six entries.
            val groupProvinces = provinces.subList(start, minOf(start + 6, provinces.size))
            val isLastRow = rowIndex == rowCount - 1
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                groupProvinces.forEach { province ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .background(CargoColors.COLOR_FFF7FAFA, RoundedCornerShape(4.dp))
                            .clickable { onProvinceSelected(province) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = province,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = CargoColors.COLOR_FF323232
                        )
                    }
                }
                val size = groupProvinces.size
                // Only a short last row takes the buttons inline. A full last row leaves them to
                // the check under the grid.
                if (isLastRow && 6 - size > 0) {
                    // 不够一行删除省份确认
                    for (i in 0 until 5 - size) {
                        // Adds 5 - size spacers before the buttons. For example, 4 provinces get 1
                        // spacer, and 5 provinces get none.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    // 删除省份确认按钮
                    ConfirmAndDeleteButton(onConfirm, onDelete)
                }
            }
        }
        // A multiple of six, including zero, leaves no short row, so the buttons get their own
        // line here.
        if (provinces.size % 6 == 0) {
            ConfirmAndDeleteButton(onConfirm, onDelete)
        }
    }
}
