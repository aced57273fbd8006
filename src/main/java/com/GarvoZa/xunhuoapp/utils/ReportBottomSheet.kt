/*
 * Draws a two-step report flow inside a modal bottom sheet, while the caller owns every piece of
 * state (visibility, step, chosen reason, description text) and receives each user action through
 * a callback. In step 1 the user picks one of nine fixed reasons from a grid, and the next button
 * only works once a reason is selected. Any other step value shows step 2, which has the chosen
 * reason, a link back to choose again, an optional description field and a submit button. The
 * sheet never changes step or selection by itself, so the caller must advance the step on onNext,
 * go back on onRechoose, and store the values passed to onSelectReason and onChangeDesc.
 */
package com.GarvoZa.xunhuoapp.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 举报底部弹窗。
 * 两步：选原因 → 填描述（选填）提交。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportBottomSheet(
    show: Boolean,
    step: Int,
    selectedReason: String?,
    description: String,
    onSelectReason: (String) -> Unit,
    onNext: () -> Unit,
    onRechoose: () -> Unit,
    onChangeDesc: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit
) {
    // When show is false nothing is composed and the remembered sheet state is dropped, so
    // reopening starts a fresh sheet.
    if (!show) return
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The list order sets grid position: nine entries in three columns give three rows. Selection
    // is matched by exact string text, so selectedReason highlights a cell only if it equals one
    // of these entries.
    val reasons = listOf(
        "辱骂诋毁", "淫秽色情", "诱导刷礼", "封建迷信", "未成年人相关",
        "谈论敏感话题", "违规讲解理财", "不良价值文化", "其他"
    )

    // Swiping down or tapping outside is reported through onDismiss. This function only stops
    // showing once the caller sets show to false.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        tonalElevation = 0.dp,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .width(36.dp)
                    .height(4.dp)
                    .background(Color(0xFFDDDDDD), RoundedCornerShape(2.dp))
            )
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题“举报”
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    text = "举报",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF222222)
                )
            }
            Spacer(Modifier.height(14.dp))

            // Only the value 1 selects the grid. Every other value, such as 0 or 2, renders step
            // 2.
            if (step == 1) {
                // 3×N 网格选择
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 0.dp, max = 260.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(reasons.size) { index ->
                        val reason = reasons[index]
                        // A null selectedReason matches no entry, so no cell is highlighted.
                        val selected = reason == selectedReason
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(36.dp)
                                .clickable { onSelectReason(reason) },
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) Color(0xFFDFF3F2) else Color(0xFFF7F7F9)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(
                                    text = reason,
                                    fontSize = 13.sp,
                                    color = if (selected) Color(0xFF23B6B0) else Color(0xFF222222)
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))
                // Only a null check is made. Any non-null string, even one not in the list,
                // enables the next button.
                val canNext = selectedReason != null
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clickable(enabled = canNext, onClick = onNext),
                    shape = RoundedCornerShape(12.dp),
                    color = if (canNext) Color(0xFF23B6B0) else Color(0xFFDFF3F2)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(text = "下一步", fontSize = 16.sp, color = Color.White)
                    }
                }
                Spacer(Modifier.height(20.dp))
            } else {
                // Step2：原因栏 + 描述 + 提交
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "举报原因", fontSize = 14.sp, color = Color(0xFF666666))
                    Spacer(Modifier.width(12.dp))
                    // The fallback text appears if step 2 is reached with no reason stored.
                    Text(
                        text = selectedReason ?: "未选择",
                        fontSize = 14.sp,
                        color = Color(0xFF222222)
                    )
                    // The weighted spacer takes up the leftover width, which pushes the re-choose
                    // link to the right edge.
                    Spacer(Modifier.weight(1f))
                    Box(
                        modifier = Modifier.clickable(onClick = onRechoose),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(text = "重选原因", fontSize = 14.sp, color = Color(0xFF23B6B0))
                    }
                }

                Spacer(Modifier.height(14.dp))
                Text(text = "举报描述（选填）", fontSize = 14.sp, color = Color(0xFF666666))
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFF7F7F9),
                    border = BorderStroke(1.dp, Color(0xFFE9E9EF))
                ) {
                    // The field is fully controlled. Typed text only appears once the caller
                    // writes the new value back into description, otherwise each keystroke is
                    // discarded. No length limit is applied.
                    BasicTextField(
                        value = description,
                        onValueChange = onChangeDesc,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 96.dp)
                            .padding(12.dp),
                        textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF222222))
                    )
                }

                Spacer(Modifier.height(20.dp))
                Surface(
                    modifier = Modifier
                        .height(44.dp)
                        .fillMaxWidth()
                        .clickable(onClick = onSubmit),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF23B6B0)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(text = "提交", fontSize = 16.sp, color = Color.White)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}
