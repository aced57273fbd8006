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

@Composable
fun LetterKeyboard(
    onLetterSelected: (String) -> Unit,
    onConfirm: () -> Unit,
    onDeleteLetter: () -> Unit = {}
) {
    val letters = CargoConst.LETTERS
    val columnCount = 6
    // Ceiling division, so a partial last row still counts; for example, 26 letters give (26 + 5)
    // / 6 = 5 rows.
    val rowCount = (letters.size + columnCount - 1) / columnCount

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Create rows
        for (row in 0 until rowCount) {
            val start = row * columnCount
            // Clamped so the last row's subList never runs past the list end.
            val end = minOf(start + columnCount, letters.size)
            val rowLetters = letters.subList(start, end)
            val isLastRow = row == rowCount - 1

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowLetters.forEach { letter ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .background(
                                CargoColors.COLOR_FFF7FAFA,
                                shape = RoundedCornerShape(4.dp)
                            )
                            .clickable { onLetterSelected(letter) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = letter,
                            color = CargoColors.COLOR_FF323232,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Handle remaining space in last row
                if (isLastRow && rowLetters.size < columnCount) {
                    // Fills all but one empty slot, leaving the final column for the buttons; for
                    // example, 2 letters give 6 - 2 - 1 = 3 spacers.
                    repeat(columnCount - rowLetters.size - 1) {
                        Spacer(Modifier.weight(1f))
                    }

                    ConfirmAndDeleteButton(onConfirm, onDeleteLetter)
                }
            }
        }
        // A full last row leaves no room, so the buttons get a row of their own
        if (letters.size % columnCount == 0) {
            // Also taken when there are no letters: rowCount is 0 and 0 % 6 == 0, so this row
            // alone shows the buttons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Five spacers push the buttons into the sixth column, matching where they sit
                // after a partial row.
                repeat(columnCount - 1) {
                    Spacer(Modifier.weight(1f))
                }
                ConfirmAndDeleteButton(onConfirm, onDeleteLetter)
            }
        }
    }
}
