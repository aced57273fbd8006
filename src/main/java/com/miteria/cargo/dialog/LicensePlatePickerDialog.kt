/*
 * Builds a Compose dialog for entering a vehicle license plate as a province key, a letter and
 * five or six further characters, each shown in its own box. The dialog keeps province, letter and
 * per-slot characters in remembered state. Three picker flags plus activeInputIndex decide which
 * on-screen keyboard appears and which box is highlighted. Keyboard callbacks write into that
 * state and move the active index forward, while shared confirm and delete lambdas check the total
 * length or step backwards. ProvinceKeyboard, LetterKeyboard and NumberKeyboard lay out keys in
 * weighted rows and place ConfirmAndDeleteButton in the spare space of the last row, or in a row
 * of its own.
 */
package com.miteria.cargo.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.base.VehicleConst
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.theme.CargoColors
import kotlin.math.min


/**
 * Reports a plate only through onConfirm, and only when its length fits the current type.
 * onDismiss is passed straight to SelectionDialog. Every edit stays in local remembered state
 * until confirm, so dismissing discards it.
 */
@Composable
fun LicensePlatePickerDialog(
    currentPlate: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The plate type is inferred from length alone: an eight-character currentPlate opens in new
    // energy mode, and any other length, including empty, opens in fuel mode.
    var isNewEnergy by remember { mutableStateOf(currentPlate.length == 8) }
    
    // The first character seeds the province box and the second seeds the letter box; the guards
    // stop substring from throwing on shorter input and leave the box empty instead.
    var selectedProvince by remember { mutableStateOf(if (currentPlate.isNotEmpty()) currentPlate.substring(0, 1) else "") }
    var selectedLetter by remember { mutableStateOf(if (currentPlate.length >= 2) currentPlate.substring(1, 2) else "") }
    // Together with province and letter this gives total plate lengths of 7 (fuel) or 8 (new
    // energy), which is exactly what confirmPlate checks.
    val inputCount = if (isNewEnergy) 6 else 5
    // Keyed on currentPlate, so a change to it rebuilds the list from currentPlate with the
    // matching slot count; the type switch resizes the list itself.
    var plateChars by remember(currentPlate) {
        mutableStateOf(buildInitialChars(currentPlate, inputCount))
    }
    // The province keyboard shows first; the keyboard area is an if/else-if chain, so it renders
    // the first flag that is set, in the order province, letter, number.
    var showProvincePicker by remember { mutableStateOf(true) }
    var showLetterPicker by remember { mutableStateOf(false) }
    var showNumberPicker by remember { mutableStateOf(false) }
    // 0 = province, 1 = letter, 3 and up = plate characters (3 + position)
    var activeInputIndex by remember { mutableStateOf<Int>(0) }

    // The title reads isNewEnergy directly, so it follows the toggle on the next recomposition.
    SelectionDialog(
        "请输入车牌${if (isNewEnergy) "（新能源）" else "（燃油车）"}",
        onDismiss
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("车牌号", color = CargoColors.COLOR_FF323232, fontSize = 16.sp)
                // The toggle changes the type, the slot count and the active index together, but
                // not the picker flags, so whichever keyboard is showing stays on screen.
                Row(
                    modifier = Modifier.clickable { 
                        isNewEnergy = !isNewEnergy
                        val newCount = if (isNewEnergy) 6 else 5
                        // Typed characters survive the switch: five filled fuel slots become those
                        // five plus an empty sixth in new energy mode, and switching back drops
                        // the sixth.
                        plateChars = resizePlateCharsKeepPrefix(plateChars, newCount)
                        // Index 3 is the first character slot; its box lights up only if the
                        // number keyboard is already showing.
                        activeInputIndex = 3
                    },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = com.GarvoZa.xunhuoapp.R.mipmap.ic_vehicle_type_switch),
                        contentDescription = "切换",
                        modifier = Modifier.size(18.dp)
                    )
                    Text(if (isNewEnergy) "切换为燃油车" else "切换为新能源", color = CargoColors.COLOR_FFB2B2B5, fontSize = 12.sp)
                }
            }
            
            Spacer(modifier = Modifier.height(4.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The province box is lit while its keyboard shows or while the active index is 0,
                // so it stays highlighted even after a delete leaves the province empty.
                LicensePlateInputBox(
                    text = selectedProvince,
                    placeholder = "",
                    showProvinceHint = true,
                    focused = showProvincePicker || activeInputIndex == 0,
                    modifier = Modifier.weight(1f),
                    showArrow = true,
                    onClick = {
                        showProvincePicker = true
                        showLetterPicker = false
                        showNumberPicker = false
                        activeInputIndex = 0
                    }
                )
                LicensePlateInputBox(
                    text = selectedLetter,
                    placeholder = "",
                    showProvinceHint = false,
                    focused = showLetterPicker || activeInputIndex == 1,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        showProvincePicker = false
                        showLetterPicker = true
                        showNumberPicker = false
                        activeInputIndex = 1
                    }
                )
                
                Box(modifier = Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                    Text("·", color = CargoColors.COLOR_FFB2B2B5, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                
                // Slot i maps to active index 3 + i; a box is highlighted only while the number
                // keyboard shows and that index is active.
                for (i in 0 until inputCount) {
                    // getOrNull turns a slot missing from a short plateChars list into an empty
                    // box instead of an exception.
                    val char = plateChars.getOrNull(i)?.toString() ?: ""
                    // In new energy mode the first slot shows a D/F hint while empty, matching the
                    // restriction applied in onNumberSelected.
                    val isNewEnergySlot = isNewEnergy && i == 0
                    val inputIdx = 3 + i
                    val isSelected = showNumberPicker && activeInputIndex == inputIdx
                    LicensePlateInputBox(
                        text = char,
                        placeholder = "",
                        showProvinceHint = false,
                        focused = isSelected,
                        modifier = Modifier.weight(1f),
                        showDfHint = isNewEnergySlot,
                        onClick = {
                            showProvincePicker = false
                            showLetterPicker = false
                            showNumberPicker = true
                            activeInputIndex = inputIdx
                        }
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(32.dp))
            
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Empty slots are dropped by filterNotNull, so any gap shortens the result and
                // fails the check. For example, in fuel mode with province, letter and four of
                // five slots filled, the length is 6, not 7, and a toast appears instead of
                // onConfirm.
                val confirmPlate: () -> Unit = {
                    val plateNumber = plateChars.filterNotNull().joinToString("")
                    val licensePlate = "$selectedProvince$selectedLetter$plateNumber"
                    if (licensePlate.length != inputCount + 2) {
                        showToast("请正确填写车牌")
                    } else {
                        onConfirm(licensePlate)
                    }
                }
                // Delete works backwards through the boxes: a character slot is cleared and focus
                // moves to the nearest earlier filled slot. With no earlier filled slot, focus
                // falls back to the letter box if a letter is set, otherwise to the province box.
                // Trace with slots A, B, empty, empty, empty and active index 5: slot 2 is already
                // empty, so focus moves to index 4. The next delete clears B and moves focus to 3,
                // and the one after clears A and shows the letter keyboard.
                val deleteLast: () -> Unit = {
                    if (activeInputIndex >= 3) {
                        // The clamp keeps the list access in range even if activeInputIndex points
                        // past the last slot.
                        val idx = (activeInputIndex - 3).coerceIn(0, inputCount - 1)
                        val charsList = plateChars.toMutableList()
                        val existing = charsList[idx]
                        if (existing != null) {
                            charsList[idx] = null
                            // State is reassigned with a new list rather than mutated in place, so
                            // Compose notices the change and recomposes.
                            plateChars = charsList.toList()
                        }
                        
                        var prevIndex: Int? = null
                        // The search starts just before the cleared slot, so the slot that was
                        // just emptied is never chosen as the new focus.
                        for (i in (idx - 1) downTo 0) {
                            if (charsList[i] != null) {
                                prevIndex = i
                                break
                            }
                        }
                        
                        val prevAbsoluteIndex = prevIndex?.let { it + 3 } ?: -1
                        if (prevAbsoluteIndex >= 0) {
                            activeInputIndex = prevAbsoluteIndex
                        } else {
                            // Falling back does not clear the letter; only the next delete, made
                            // from index 1, removes it.
                            activeInputIndex = if (selectedLetter.isNotEmpty()) 1 else 0
                            showProvincePicker = selectedLetter.isEmpty()
                            showLetterPicker = selectedLetter.isNotEmpty()
                            showNumberPicker = false
                        }
                    } else if (activeInputIndex == 1) {
                        selectedLetter = ""
                        activeInputIndex = 0
                        showProvincePicker = true
                        showLetterPicker = false
                        showNumberPicker = false
                    } else if (activeInputIndex == 0) {
                        selectedProvince = ""
                        showProvincePicker = true
                        showLetterPicker = false
                        showNumberPicker = false
                    }
                }

                if (showProvincePicker) {
                    // Choosing a province moves straight on to the letter keyboard, and choosing a
                    // letter then opens the number keyboard at the first slot.
                    ProvinceKeyboard(
                        onProvinceSelected = { province ->
                            selectedProvince = province
                            showProvincePicker = false
                            showLetterPicker = true
                            activeInputIndex = 1
                        },
                        onConfirm = confirmPlate,
                        onDelete = deleteLast
                    )
                } else if (showLetterPicker) {
                    LetterKeyboard(
                        onLetterSelected = { letter ->
                            selectedLetter = letter
                            showLetterPicker = false
                            showNumberPicker = true
                            activeInputIndex = 3
                        },
                        onConfirm = confirmPlate,
                        onDeleteLetter = deleteLast
                    )
                } else if (showNumberPicker) {
                    // region is the zero-based slot being edited; with restricted set, region 0
                    // tells the keyboard to allow only D and F.
                    NumberKeyboard(
                        restricted = isNewEnergy,
                        region = (activeInputIndex - 3).coerceAtLeast(0),
                        currentNumbers = plateChars.filterNotNull(),
                        onNumberSelected = { input ->
                            val idx = (activeInputIndex - 3).coerceIn(0, inputCount - 1)
                            if (isNewEnergy && idx == 0) {
                                // An empty key string is ignored, and the slot and focus stay as
                                // they were.
                                val char = input.firstOrNull() ?: return@NumberKeyboard
                                // Letters are stored upper-cased, so a lower-case d or f from the
                                // keyboard is accepted as D or F.
                                val upper = char.uppercaseChar()
                                // The first character of a new energy plate is D or F
                                if (upper != 'D' && upper != 'F') return@NumberKeyboard
                                plateChars = plateChars.toMutableList().apply { this[idx] = upper }.toList()
                            } else {
                                val char = input.firstOrNull() ?: return@NumberKeyboard
                                // Only the first character of the key string is stored, because
                                // each slot holds a single Char.
                                plateChars = plateChars.toMutableList().apply { this[idx] = char }.toList()
                            }
                            
                            if (activeInputIndex < inputCount + 2) {
                                // Focus moves one slot forward but stops at inputCount + 2, which
                                // is the last slot (3 + inputCount - 1). In fuel mode, typing into
                                // index 7 keeps focus on 7, so later keys overwrite the last
                                // character.
                                activeInputIndex = (activeInputIndex + 1).coerceAtMost(inputCount + 2)
                            }
                        },
                        onConfirm = confirmPlate,
                        onDelete = deleteLast
                    )
                }
            }
        }
    }
}

// Takes the plate text after its first two characters and spreads it over
// inputCount slots; unfilled slots stay null.
private fun buildInitialChars(currentPlate: String, inputCount: Int): List<Char?> {
    // Only characters after the first two fill slots. A seven-character plate with five slots
    // fills all five; an eight-character plate with five slots keeps the first five and drops the
    // rest; a three-character plate fills one slot and leaves four null.
    val body = if (currentPlate.length > 2) currentPlate.substring(2) else ""
    val arr = MutableList<Char?>(inputCount) { null }
    val n = minOf(body.length, inputCount)
    for (i in 0 until n) arr[i] = body[i]
    return arr.toList()
}

/**
 * Copies the leading min(old.size, newCount) entries and leaves any new trailing slots null, so
 * shrinking drops characters from the end.
 */
private fun resizePlateCharsKeepPrefix(old: List<Char?>, newCount: Int): List<Char?> {
    val arr = MutableList<Char?>(newCount) { null }
    val n = minOf(old.size, newCount)
    for (i in 0 until n) arr[i] = old[i]
    return arr.toList()
}

/**
 * One plate character box: it shows text if present, otherwise a hint, and marks focus with a 2dp
 * coloured border that stays transparent when unfocused, so the layout does not shift.
 */
@Composable
fun LicensePlateInputBox(
    text: String,
    placeholder: String,
    showArrow: Boolean = false,
    focused: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDfHint: Boolean = false,
    showProvinceHint: Boolean = false
) {
    // A dedicated interaction source with indication = null removes the ripple, so only the border
    // shows which box is selected.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier
            .height(42.dp)
            .background(CargoColors.COLOR_FFF3F5F7, RoundedCornerShape(4.dp))
            .border(
                width = 2.dp,
                color = if (focused) CargoColors.COLOR_FF23B6B0 else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        if (text.isNotEmpty()) {
            Text(
                text = text,
                color = CargoColors.COLOR_FF323232,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium
            )
        } else {
            // The hints are checked in order: D/F wins over the province hint, and placeholder is
            // shown only when neither flag is set.
            when {
                showDfHint -> {
                    Text("D/F", color = CargoColors.COLOR_FFB2B2B5, fontSize = 12.sp)
                }
                showProvinceHint -> {
                    Text("省", color = CargoColors.COLOR_FFB2B2B5, fontSize = 14.sp)
                }
                else -> {
                    Text(placeholder, color = CargoColors.COLOR_FFB2B2B5, fontSize = 14.sp)
                }
            }
        }

        // The drop-down arrow sits at the right edge, on top of the centred text, and is dark once
        // the box has text and grey while it is empty.
        if (showArrow) {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "下拉",
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.CenterEnd),
                tint = if (text.isNotEmpty()) CargoColors.COLOR_FF323232 else CargoColors.COLOR_FFB2B2B5
            )
        }
    }
}

// Grid of province abbreviations, six per row, followed by the confirm and delete buttons.
@Composable
fun ProvinceKeyboard(
    onProvinceSelected: (String) -> Unit,
    onConfirm: () -> Unit,
    onDelete: () -> Unit = {}
) {
    val provinces = VehicleConst.PROVINCE_ABBREVIATIONS
    // The ceiling division counts a partial final row: for example, 14 entries give (14 + 5) / 6 =
    // 3 rows, the last holding 2.
    val rowCount = (provinces.size + 5) / 6
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        for (rowIndex in 0 until rowCount) {
            val start = rowIndex * 6
            // minOf keeps the last subList inside the list when it has fewer than six entries.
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
                // Only a partial last row takes the buttons inline; 5 - size weighted spacers fill
                // the gap. A last row of 2 provinces gets 3 spacers before the buttons.
                if (isLastRow && 6 - size > 0) {
                    // 不够一行删除省份确认
                    for (i in 0 until 5 - size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    // 删除省份确认按钮
                    ConfirmAndDeleteButton(onConfirm, onDelete)
                }
            }
        }
        // When the count is a multiple of six, no row had room, so the buttons go directly into
        // the Column below the grid instead of a padded row.
        if (provinces.size % 6 == 0) {
            ConfirmAndDeleteButton(onConfirm, onDelete)
        }
    }
}

// Confirm / delete buttons row.

@Composable
fun ConfirmAndDeleteButton(
    onConfirm: () -> Unit,
    onDelete: () -> Unit
) {
    // Both keys have a fixed 68dp width, so in a keyboard row the weighted keys and spacers share
    // whatever width is left after 144dp.
    Row(
        modifier = Modifier
            .background(CargoColors.COLOR_FFF7FAFA, RoundedCornerShape(4.dp)),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Each key gets its own remembered interaction source with no indication, so pressing it
        // shows no ripple.
        Box(
            modifier = Modifier
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onConfirm)
                .width(68.dp)
                .height(48.dp)
                .background(CargoColors.COLOR_FF23B6B0, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "确定", color = Color.White, fontSize = 14.sp)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDelete)
                .width(68.dp)
                .height(48.dp)
                .background(CargoColors.COLOR_FFD9DADE, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.mipmap.ic_license_plate_delete),
                contentDescription = "删除",
                modifier = Modifier.size(26.dp)
            )
        }
    }
}

@Composable
fun LetterKeyboard(
    onLetterSelected: (String) -> Unit,
    onConfirm: () -> Unit,
    onDeleteLetter: () -> Unit = {}
) {
    val letters = CargoConst.LETTERS
    val columnCount = 6
    // Ceiling division, the same as the province grid: 26 letters would give (26 + 5) / 6 = 5
    // rows.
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
                    // One spacer fewer than the empty cells, because the fixed-width button pair
                    // takes the place of the last cell. A last row of 2 letters gets 3 spacers.
                    repeat(columnCount - rowLetters.size - 1) {
                        Spacer(Modifier.weight(1f))
                    }

                    ConfirmAndDeleteButton(onConfirm, onDeleteLetter)
                }
            }
        }
        // A full last row leaves no room, so the buttons get a row of their own
        if (letters.size % columnCount == 0) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Five spacers push the buttons to the right, matching the layout of a partial
                // last row.
                repeat(columnCount - 1) {
                    Spacer(Modifier.weight(1f))
                }
                ConfirmAndDeleteButton(onConfirm, onDeleteLetter)
            }
        }
    }
}

/**
 * Two grids: numbers five per row, then letters six per row. Each key sends its string to
 * onNumberSelected. With restricted set and region 0, every number key and every letter except D
 * and F is disabled and drawn grey.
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

        // Ceiling division into rows of five: 10 numbers give 2 full rows.
        val rowSize = (numbers.size + capacity - 1) / capacity

        for (i in 0 until rowSize) {
            val fromIndex = i * capacity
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
                                    region != 0
                                } else {
                                    true
                                }
                            ) {
                                onNumberSelected(item)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // This repeats the enabled rule, so grey text marks exactly the keys that
                        // ignore taps.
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
                    // The gap is filled with capacity - 1 - items.size spacers, one fewer than the
                    // empty cells, because the button pair stands in for the last cell. A last row
                    // of 3 numbers gets 1 spacer. A full last number row gets no buttons here.
                    val c = capacity - 1
                    val lastSize = c - items.size
                    for (j in 0 until lastSize) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    ConfirmAndDeleteButton(onConfirm, onDelete)
                }
            }
        }
        // A taller gap separates the number grid from the letter grid below.
        Spacer(modifier = Modifier.height(20.dp))
        val letters = CargoConst.LETTERS

        val letterCapacity = 6

        val letterRowSize = (letters.size + letterCapacity - 1) / letterCapacity

        for (i in 0 until letterRowSize) {
            val fromIndex = i * letterCapacity
            val toIndex = min(fromIndex + letterCapacity, letters.size)
            val items = letters.subList(fromIndex, toIndex)
            val isLastRow = i == letterRowSize - 1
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
                                    // In restricted mode, slot 0 accepts only D and F from the
                                    // letter grid, which matches the check in onNumberSelected;
                                    // any other slot accepts every letter.
                                    region != 0 || item == "D" || item == "F"
                                } else {
                                    true
                                }
                            ) {
                                onNumberSelected(item)
                            },
                        contentAlignment = Alignment.Center
                    ) {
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
                // This is the same fill rule as the number grid, with six columns: a last letter
                // row of 2 gets 3 spacers before the buttons.
                if (isLastRow && letterCapacity - items.size > 0) {
                    val c = letterCapacity - 1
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
                // Five spacers fill letterCapacity - 1 slots, so the keys line up with the letter rows
                // above.
                for (i in 0 until 5) {
                    Spacer(modifier = Modifier.weight(1f))
                }
                ConfirmAndDeleteButton(onConfirm, onDelete)
            }
        }
    }
}

// Private helpers that write a new value into a dialog state holder.

private fun setPlateText(state: MutableState<String>, s: String) { state.value = s }
private fun setProvince(state: MutableState<String>, s: String) { state.value = s }
private fun setCharacters(state: MutableState<List<Char>>, list: List<Char>) { state.value = list }
