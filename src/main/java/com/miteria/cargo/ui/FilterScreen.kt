/*
 * Builds a Compose screen for filtering cargo listings, along with reusable sections for load
 * time, weight tags and numeric weight entry. FilterScreen gets a filter state from
 * rememberFilterState and hands it to a lazy list of section items. Its two bottom buttons turn
 * that state into a FilterCriteria and pass it, with the screen's coroutine scope, to
 * AppContainer.saveFilterCriteria. FilterSection and WeightFilterSection each draw a black title
 * with a grey hint above a SelectableTagRow, and WeightFilterSection adds two WeightInputField
 * boxes. These sections keep no state of their own: selections and typed weights come in as
 * parameters and edits go out through callbacks, so the caller must store the new values and pass
 * them back before the UI changes.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.base.Title
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.core.rememberKeyboardManager
import com.miteria.cargo.data.FilterCriteria
import com.miteria.cargo.dialog.SelectionDialog
import com.miteria.cargo.filter.rememberFilterState
import com.miteria.cargo.theme.CargoColors

/**
 * The screen shares one filterState with every list item, so all sections edit the same state. The
 * clear button resets and saves that state but leaves the screen open. The confirm button saves
 * it, reports it through onFilter and then leaves the screen.
 */
@Composable
fun FilterScreen(
    navController: NavHostController, onFilter: (FilterCriteria) -> Unit = {}
) {
    // remember runs getMyVehicle once per composition of this screen, so a vehicle change made
    // while the screen is open does not reach SelectedTagsItem, the only place it is passed.
    val vehicle = remember {
        AppContainer.getMyVehicle()
    }
    // rememberCoroutineScope cancels its coroutines when FilterScreen leaves composition. The
    // confirm button pops the screen right after handing this scope to saveFilterCriteria.
    val scope = rememberCoroutineScope()
    val filterState = rememberFilterState()

    var showDialog by remember { mutableStateOf(false) }

    // Used only by the background tap handler below, which hides the soft keyboard.
    val keyboardManager = rememberKeyboardManager()

    Box() {
        // The system-bar and IME insets are applied one after the other, and their padding adds
        // up, so the keyboard pushes the bottom button row above it. The clickable has no
        // indication, so tapping empty space just hides the keyboard with no ripple.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .windowInsetsPadding(WindowInsets.systemBars)           // ✅ 状态栏 + 导航栏
                .windowInsetsPadding(WindowInsets.ime)                  // ✅ 键盘高度补偿
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null                          // 去掉点击涟漪
                ) {
                    keyboardManager.hideKeyboard()
                }
        ) {
            Title(navController, "筛选")

            // weight(1f) gives the list whatever height the title and the button row leave free,
            // which keeps the buttons pinned to the bottom however long the list grows.
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .padding(horizontal = 12.dp)
            ) {
                item {
                    SelectedTagsItem(filterState, vehicle)
                }

                item {
                    CarTypeItem(filterState)
                }

                item {
                    CarLengthItem(filterState)
                }

                item {
                    CarModelItem(filterState)
                }

                item {
                    // This item is not a composable call like the others: an object is built here
                    // and its Content gets the LazyItemScope. A new object is made each time this
                    // item recomposes.
                    FilterWeightItem(filterState).Content(this)
                }

                item {
                    CargoTypeItem(filterState)
                }

                item {
                    CargoSourceItem(filterState)
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 22.dp)
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(45.dp)
                        .background(
                            color = CargoColors.COLOR_FFF3F5F7,
                            shape = RoundedCornerShape(45.dp)
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null                          // 去掉点击涟漪
                        ) {
                            // clearAll must come before toFilterCriteria so that the saved
                            // criteria are the cleared ones. onFilter is not called here and the
                            // screen stays open.
                            filterState.clearAll()
                            val filterCriteria = filterState.toFilterCriteria()
                            AppContainer.saveFilterCriteria(filterCriteria, scope)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "清空筛选", color = CargoColors.COLOR_FF2A2A2A, fontSize = 16.sp)
                }
                Spacer(Modifier.width(18.dp))
                // The confirm button has the same 45dp pill size as the clear button and shares
                // the row equally with it through weight(1f).
                Box(
                    modifier = Modifier
                        .height(45.dp)
                        .weight(1f)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null                          // 去掉点击涟漪
                        ) {
                            // The order matters: save first, then let the caller react to the new
                            // criteria while this screen is still on the back stack, and pop last.
                            val filterCriteria = filterState.toFilterCriteria()
                            AppContainer.saveFilterCriteria(filterCriteria, scope)
                            onFilter(filterCriteria)
                            navController.popBackStack()
                        }
                        .background(
                            color = CargoColors.COLOR_FF23B6B0,
                            shape = RoundedCornerShape(45.dp)
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "确定",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // The dialog is a later child of the outer Box, so it is drawn above the whole Column.
        // Dismissing it resets showDialog, which removes it from composition.
        if (showDialog) {
            SelectionDialog(
                "请选择时间",
                onDismiss = {
                    showDialog = false
                },
                true,
            ) {
            }
        }
    }
}

/**
 * 装货时间组件
 */
@Composable
fun LoadTimeSection(
    selectedLoadTimes: List<String>,
    startTime: String,
    endTime: String,
    onLoadTimeChange: (List<String>) -> Unit,
) {
    // When the selections include the option "不限", showBox is false and both time boxes switch to
    // the greyed colours. Only the styling changes; the start and end texts are still shown.
    val showBox = !selectedLoadTimes.contains("不限")

    // 装货时间选项
    FilterSection(
        title = "装货时间",
        hint = "可多选",
        options = CargoConst.LOADING_TIME_OPTIONS,
        selectedValues = selectedLoadTimes,
        onSelectionChange = { newSelection ->
            onLoadTimeChange(newSelection)
        },
        selectionMode = SelectionMode.Multiple,
    )

    Spacer(modifier = Modifier.height(12.dp))

    // The 34dp row holds two pill boxes of equal width (weight 1f each) with a short divider
    // between them as a dash.
    Row(
        modifier = Modifier.height(34.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = if (showBox) CargoColors.COLOR_FFF8FAFB else CargoColors.COLOR_FFF0F0F0,
                    shape = RoundedCornerShape(100)
                )
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // startTime and endTime are only displayed. Nothing in this composable lets the user
            // edit them, so callers change them elsewhere and pass them back in.
            Text(
                text = startTime,
                modifier = Modifier.fillMaxSize(),
                color = if (showBox) CargoColors.COLOR_FF323232 else CargoColors.COLOR_FFB2B2B5,
                fontSize = 14.sp
            )
        }

        HorizontalDivider(
            modifier = Modifier.width(16.dp),
            thickness = 1.dp,
            color = CargoColors.COLOR_FFE5E6EB
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = if (showBox) CargoColors.COLOR_FFF8FAFB else CargoColors.COLOR_FFF0F0F0,
                    shape = RoundedCornerShape(100)
                )
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = endTime,
                modifier = Modifier.fillMaxSize(),
                color = if (showBox) CargoColors.COLOR_FF323232 else CargoColors.COLOR_FFB2B2B5,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * 重量筛选组件
 */
@Composable
fun WeightFilterSection(
    selectedWeightRanges: List<String>,
    minWeight: String,
    maxWeight: String,
    onWeightRangesChange: (List<String>) -> Unit,
    onMinWeightChange: (String) -> Unit,
    onMaxWeightChange: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // enabled is passed only to the two input fields. The weight tag row stays selectable even
    // when enabled is false.
    Column(
        modifier = modifier,
    ) {
        Text(
            buildAnnotatedString {
                withStyle(style = SpanStyle(color = CargoColors.COLOR_FF000401)) {
                    append("重量")
                }
                withStyle(style = SpanStyle(color = CargoColors.COLOR_FFB2B2B5)) {
                    append("（吨,可多选）")
                }
            }, fontSize = 14.sp
        )

        Spacer(Modifier.height(12.dp))

        // 重量范围
        SelectableTagRow(
            options = CargoConst.LOAD_CAPACITY_OPTIONS,
            selectedOptions = selectedWeightRanges,
            onOptionsSelected = onWeightRangesChange,
            mode = SelectionMode.Multiple,
            rightAlign = true
        )

        // The min and max fields are independent: no check here keeps minWeight at or below
        // maxWeight.
        Spacer(Modifier.height(12.dp))

        // 最小重量-最大重量
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each field takes half of the row width through weight(1f), with the 16dp divider
            // between them.
            WeightInputField(
                value = minWeight,
                onValueChange = onMinWeightChange,
                placeholder = "最小重量",
                enabled = enabled,
                modifier = Modifier.weight(1f)
            )

            HorizontalDivider(
                modifier = Modifier.width(16.dp),
                thickness = 1.dp,
                color = CargoColors.COLOR_FFE5E6EB
            )

            WeightInputField(
                value = maxWeight,
                onValueChange = onMaxWeightChange,
                placeholder = "最大重量",
                enabled = enabled,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * 重量输入字段
 */
@Composable
fun WeightInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The row is a 34dp pill: the text field takes all the width the trailing unit label "吨" does
    // not use.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(
                color = if (enabled) CargoColors.COLOR_FFF8FAFB else CargoColors.COLOR_FFF0F0F0,
                shape = RoundedCornerShape(100)
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field is controlled, so rejected input never reaches onValueChange and the old value
        // stays on screen. Examples: "" is accepted, "12" is accepted, while "012", "0", "1.5" and
        // "." are all dropped, so zero and decimals cannot be typed. Char.isDigit also accepts
        // non-ASCII Unicode digits.
        BasicTextField(
            value = value,
            onValueChange = { newValue ->
                if (enabled) {
                    // 只接受不以0开头的整数
                    if (newValue.isEmpty()) {
                        // An empty value is passed on so the user can delete the whole entry.
                        onValueChange(newValue)
                    } else if (newValue == ".") {
                        // 忽略单独的点号
                    } else if (!newValue.contains(".") && !newValue.startsWith("0") && newValue.all { it.isDigit() }) {
                        // Reached only for a non-empty string of digits with no leading zero and
                        // no dot, such as "25".
                        onValueChange(newValue)
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            textStyle = androidx.compose.ui.text.TextStyle(
                color = if (enabled) CargoColors.COLOR_FF323232 else CargoColors.COLOR_FFB2B2B5,
                fontSize = 14.sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number
            ),
            singleLine = true,
            enabled = enabled,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.padding(end = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder sits in the same Box as innerTextField, so it shows behind
                    // the cursor and disappears as soon as value is non-empty.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (enabled) CargoColors.COLOR_FFB2B2B5 else CargoColors.COLOR_FFD3D3D3
                        )
                    }
                    innerTextField()
                }
            }
        )

        // The unit label uses its own colour pair, and when disabled it dims to the same colour as
        // the placeholder.
        Text(
            text = "吨",
            color = if (enabled) CargoColors.COLOR_FF4B4A4E else CargoColors.COLOR_FFD3D3D3,
            fontSize = 14.sp
        )
    }
}

/**
 * 筛选区块
 */
@Composable
fun FilterSection(
    title: String,
    hint: String,
    options: List<String>,
    selectedValues: List<String>,
    onSelectionChange: (List<String>) -> Unit,
    selectionMode: SelectionMode = SelectionMode.Multiple,
    modifier: Modifier = Modifier,
) {
    // The title line and the tag row are stacked with a 12dp gap. The selected values are
    // forwarded unchanged, so the caller decides what the selection becomes.
    Column(
        modifier = modifier,
    ) {
        Text(
            buildAnnotatedString {
                withStyle(style = SpanStyle(color = CargoColors.COLOR_FF000401)) {
                    append(title)
                }
                withStyle(style = SpanStyle(color = CargoColors.COLOR_FFB2B2B5)) {
                    // The hint is always wrapped in full-width parentheses. An empty hint
                    // still shows "（）".
                    append("（${hint}）")
                }
            }, fontSize = 14.sp
        )

        Spacer(Modifier.height(12.dp))

        // rightAlign is always true here, so every FilterSection lays out its tags the same way.
        // Only the selection mode comes from the caller.
        SelectableTagRow(
            options = options,
            selectedOptions = selectedValues,
            onOptionsSelected = onSelectionChange,
            mode = selectionMode,
            rightAlign = true
        )
    }
}
