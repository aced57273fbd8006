package com.miteria.cargo.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.theme.CargoColors

@Composable
fun LicensePlatePickerDialog(
    currentPlate: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // A stored plate of 8 characters is read as new energy: province, letter and 6 more. Any other
    // length, empty included, starts as a fuel plate of 7.
    var isNewEnergy by remember { mutableStateOf(currentPlate.length == 8) }
    
    // The first character is the province and the second is the letter. Each stays empty when
    // currentPlate is too short to hold it.
    var selectedProvince by remember { mutableStateOf(if (currentPlate.isNotEmpty()) currentPlate.substring(0, 1) else "") }
    var selectedLetter by remember { mutableStateOf(if (currentPlate.length >= 2) currentPlate.substring(1, 2) else "") }
    // A plate has 2 leading characters plus this many slots, so a confirmed plate is 7 characters
    // long, or 8 for new energy.
    val inputCount = if (isNewEnergy) 6 else 5
    // Keyed on currentPlate and isNewEnergy, so a change to either rebuilds the list from
    // currentPlate with the matching slot count.
    var plateChars by remember(currentPlate, isNewEnergy) {
        mutableStateOf(buildInitialChars(currentPlate, inputCount))
    }
    // Input starts at the province keyboard, with index 0 active.
    var showProvincePicker by remember { mutableStateOf(true) }
    var showLetterPicker by remember { mutableStateOf(false) }
    var showNumberPicker by remember { mutableStateOf(false) }
    // 0 = province, 1 = letter, 3 and up = plate characters (3 + position)
    var activeInputIndex by remember { mutableStateOf<Int>(0) }

    SelectionDialog(
        "请输入车牌${if (isNewEnergy) "（新能源）" else "（燃油车）"}",
        onDismiss
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("车牌号", color = CargoColors.COLOR_FF323232, fontSize = 16.sp)
                Row(
                    modifier = Modifier.clickable { 
                        isNewEnergy = !isNewEnergy
                        val newCount = if (isNewEnergy) 6 else 5
                        plateChars = resizePlateCharsKeepPrefix(plateChars, newCount)
                        // Focus moves to the first plate slot, but the keyboard that is showing
                        // stays as it is.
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
                LicensePlateInputBox(
                    text = selectedProvince,
                    placeholder = "",
                    focused = true,
                    selected = showProvincePicker || activeInputIndex == 0,
                    modifier = Modifier.weight(1f),
                    showCursor = true,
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
                    focused = false,
                    selected = showLetterPicker || activeInputIndex == 1,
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
                
                for (i in 0 until inputCount) {
                    // getOrNull keeps a list shorter than inputCount from throwing; a missing or
                    // null slot shows as empty.
                    val char = plateChars.getOrNull(i)?.toString() ?: ""
                    val isNewEnergySlot = isNewEnergy && i == 0
                    // Index 2 is never used; it sits where the dot separator is, so plate slot i
                    // is index 3 + i.
                    val inputIdx = 3 + i
                    val isSelected = showNumberPicker && activeInputIndex == inputIdx
                    LicensePlateInputBox(
                        text = char,
                        placeholder = "",
                        focused = false,
                        selected = isSelected,
                        modifier = Modifier.weight(1f),
                        enabled = isNewEnergySlot,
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
                // Null slots are dropped before joining, so any unfilled slot, or an empty
                // province or letter, makes the length fall short and shows the toast instead of
                // confirming.
                val confirmPlate: () -> Unit = {
                    val plateNumber = plateChars.filterNotNull().joinToString("")
                    val licensePlate = "$selectedProvince$selectedLetter$plateNumber"
                    if (licensePlate.length != inputCount + 2) {
                        showToast("请正确填写车牌")
                    } else {
                        onConfirm(licensePlate)
                    }
                }
                // Backspace clears only the active slot, if it holds a character, then moves focus
                // to the nearest filled slot before it. With slots A, B, empty and index 5 active,
                // nothing is cleared and focus moves to index 4; the next press clears B.
                val deleteLast: () -> Unit = {
                    if (activeInputIndex >= 3) {
                        // Clamped so an index left past the end after the slot count shrinks still
                        // points at a real slot.
                        val idx = (activeInputIndex - 3).coerceIn(0, inputCount - 1)
                        val charsList = plateChars.toMutableList()
                        val existing = charsList[idx]
                        if (existing != null) {
                            charsList[idx] = null
                            plateChars = charsList.toList()
                        }
                        
                        var prevIndex: Int? = null
                        for (i in (idx - 1) downTo 0) {
                            if (charsList[i] != null) {
                                prevIndex = i
                                break
                            }
                        }
                        
                        // -1 means no earlier slot is filled, so focus returns to the letter, or
                        // to the province if the letter is empty.
                        val prevAbsoluteIndex = prevIndex?.let { it + 3 } ?: -1
                        if (prevAbsoluteIndex >= 0) {
                            activeInputIndex = prevAbsoluteIndex
                        } else {
                            activeInputIndex = if (selectedLetter.isNotEmpty()) 1 else 0
                            showProvincePicker = selectedLetter.isEmpty()
                            showLetterPicker = selectedLetter.isNotEmpty()
                            showNumberPicker = false
                        }
                    } else if (activeInputIndex == 1) {
                        // Clearing the letter sends input back to the province keyboard.
                        selectedLetter = ""
                        activeInputIndex = 0
                        showProvincePicker = true
                        showLetterPicker = false
                        showNumberPicker = false
                    } else if (activeInputIndex == 0) {
                        // The province is cleared but focus stays on it, since nothing comes
                        // before it.
                        selectedProvince = ""
                        showProvincePicker = true
                        showLetterPicker = false
                        showNumberPicker = false
                    }
                }

                if (showProvincePicker) {
                    ProvinceKeyboard(
                        onSelect = { province ->
                            selectedProvince = province
                            showProvincePicker = false
                            showLetterPicker = true
                            activeInputIndex = 1
                        },
                        onConfirm = confirmPlate,
                        onBack = deleteLast
                    )
                } else if (showLetterPicker) {
                    LetterKeyboard(
                        onSelect = { letter ->
                            selectedLetter = letter
                            showLetterPicker = false
                            showNumberPicker = true
                            activeInputIndex = 3
                        },
                        onConfirm = confirmPlate,
                        onBack = deleteLast
                    )
                } else if (showNumberPicker) {
                    // While the province or letter is active the index is below 3, so it is
                    // clamped to the first plate slot.
                    NumberKeyboard(
                        isNewEnergy = isNewEnergy,
                        activeIndex = (activeInputIndex - 3).coerceAtLeast(0),
                        plateChars = plateChars,
                        onInput = { input ->
                            val idx = (activeInputIndex - 3).coerceIn(0, inputCount - 1)
                            if (isNewEnergy && idx == 0) {
                                // Empty input is ignored and the cursor does not move.
                                val char = input.firstOrNull() ?: return@NumberKeyboard
                                val upper = char.uppercaseChar()
                                // The first character of a new energy plate is D or F
                                if (upper != 'D' && upper != 'F') return@NumberKeyboard
                                // A lowercase d or f is stored in upper case; any other key on
                                // this slot is ignored and does not advance.
                                plateChars = plateChars.toMutableList().apply { this[idx] = upper }.toList()
                            } else {
                                val char = input.firstOrNull() ?: return@NumberKeyboard
                                plateChars = plateChars.toMutableList().apply { this[idx] = char }.toList()
                            }
                            
                            if (activeInputIndex < inputCount + 2) {
                                // The last slot is index inputCount + 2, which is 7 for 5 slots.
                                // Typing there overwrites that slot and focus stays on it.
                                activeInputIndex = (activeInputIndex + 1).coerceAtMost(inputCount + 2)
                            }
                        },
                        onConfirm = confirmPlate,
                        onBack = deleteLast
                    )
                }
            }
        }
    }
}
