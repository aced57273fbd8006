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
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.theme.CargoColors
import kotlin.math.min

/**
 * Draws digit keys in rows of 5 and letter keys in rows of 6, with confirm and delete placed after
 * the last key. Both digits and letters report their key text through onNumberSelected.
 */
@Composable
fun NumberKeyboard(
    restricted: Boolean,
    region: Int,
    currentNumbers: List<Char>,
    onNumberSelected: (String) -> Unit,
    onConfirm: () -> Unit,
    onDelete: () -> Unit = {}
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val numbers = CargoConst.NUMBERS
        val capacity = 5

        // Ceiling division, so a partial last row still gets drawn. For example, 12 keys in rows
        // of 5 gives (12 + 4) / 5 = 3 rows.
        val rowSize = (numbers.size + capacity - 1) / capacity

        for (i in 0 until rowSize) {
            val fromIndex = i * capacity
            // Clamps the last slice to the list end. With 12 keys, row 2 covers indices 10 until
            // 12.
            val toIndex = min(fromIndex + capacity, numbers.size)
            val items = numbers.subList(fromIndex, toIndex)
            val isLastRow = i == rowSize - 1
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                items.forEach { item ->

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .background(
                                color = CargoColors.COLOR_FFF7FAFA,
                                shape = RoundedCornerShape(4.dp)
                            )
                            .clickable(
                                enabled = if (restricted) {
                                    // When restricted and region is 0, every digit key is
                                    // disabled.
                                    region != 0
                                } else {
                                    true
                                }
                            ) {
                                onNumberSelected(item)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Must match the clickable condition above, or keys will look enabled but
                        // ignore taps, or the reverse.
                        val enable = if (restricted) {
                            region != 0
                        } else {
                            true
                        }
                        Text(
                            text = item,
                            color = if (enable) {
                                CargoColors.COLOR_FF323232
                            } else {
                                CargoColors.COLOR_FFB2B2B5
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The last row is filled up with spacers and ends with the confirm and delete keys
                if (isLastRow && capacity - items.size > 0) {
                    // One slot is reserved for the confirm and delete keys. With capacity 5 and 3
                    // keys, this leaves 5 - 1 - 3 = 1 spacer. With 4 keys it leaves none.
                    val c = capacity - 1
                    val lastSize = c - items.size
                    for (j in 0 until lastSize) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    ConfirmAndDeleteButton(onConfirm, onDelete)
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        val letters = CargoConst.LETTERS

        val capacity2 = 6

        // Same ceiling division as the digit rows, here with rows of 6.
        val rowSize2 = (letters.size + capacity2 - 1) / capacity2

        for (i in 0 until rowSize2) {
            val fromIndex = i * capacity2
            val toIndex = min(fromIndex + capacity2, letters.size)
            val items = letters.subList(fromIndex, toIndex)
            val isLastRow = i == rowSize2 - 1
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                items.forEach { item ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .background(
                                color = CargoColors.COLOR_FFF7FAFA,
                                shape = RoundedCornerShape(4.dp)
                            )
                            .clickable(
                                enabled = if (restricted) {
                                    // When restricted and region is 0, only D and F stay tappable.
                                    region != 0 || item == "D" || item == "F"
                                } else {
                                    true
                                }
                            ) {
                                onNumberSelected(item)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Must match the clickable condition above so the grey text marks exactly
                        // the keys that ignore taps.
                        val enable = if (restricted) {
                            region != 0 || item == "D" || item == "F"
                        } else {
                            true
                        }
                        Text(
                            text = item,
                            color = if (enable) {
                                CargoColors.COLOR_FF323232
                            } else {
                                CargoColors.COLOR_FFB2B2B5
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (isLastRow && capacity2 - items.size > 0) {
                    // Same slot arithmetic as the digit rows. With 4 letters, this leaves 6 - 1 -
                    // 4 = 1 spacer.
                    val c = capacity2 - 1
                    val lastSize = c - items.size
                    for (j in 0 until lastSize) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    ConfirmAndDeleteButton(onConfirm = onConfirm, onDelete = onDelete)
                }
            }
        }

        // A full last letter row leaves no room, so the keys get a row of their own
        if (letters.size % 6 == 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Five spacers fill capacity2 - 1 slots, so the keys line up with the letter rows
                // above.
                for (i in 0 until 5) {
                    Spacer(modifier = Modifier.weight(1f))
                }
                ConfirmAndDeleteButton(onConfirm, onDelete)
            }
        }
    }
}
