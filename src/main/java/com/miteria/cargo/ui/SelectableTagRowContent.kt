/*
 * Renders tag chips into a FlowRow and turns each tap into a new selection list that is handed to
 * the caller. It holds no selection state of its own. Selection is matched on option text with "米"
 * and "轴" removed, while disabling is matched on the raw text. Empty cells pad the last row so
 * every chip keeps the same width.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SelectableTagRowContent(

    private val options: List<String>,
    private val columns: Int,
    private val selectedOptions: List<String>,
    private val enable: Boolean,
    private val disableList: List<String>,
    private val isShowBorder: Boolean,
    private val defaultBgColor: Long,
    private val selectionMode: SelectionMode, // 选择模式
    private val onSelectionChange: (List<String>) -> Unit // 回调选中列表
) {

    @Composable
    fun FlowRowScope.Content() {
        options.forEach { option ->
            val isSelected =
                selectedOptions.contains(option.replace("米", "").replace("轴", ""))
            val isEnabled = enable && !disableList.contains(option)
            // 缓存点击事件
            val onItemClick = remember(option, selectionMode, selectedOptions, onSelectionChange) {
                { selected: Boolean ->
                    val t = option.replace("米", "").replace("轴", "")
                    // The list sent back stores t, which is the option text with "米" and "轴"
                    // stripped.
                    val newSelection = when (selectionMode) {
                        SelectionMode.Single -> {
                            // 单选：如果选中，只保留当前选项，否则清空
                            if (selected) listOf(t) else emptyList()
                        }

                        SelectionMode.Multiple -> {
                            // 多选：根据选中状态添加或移除
                            if (selected) {
                                // 已选"不限"或正在选"不限"时，只保留当前选项
                                if (selectedOptions.contains("不限") || t == "不限") {
                                    listOf(t)
                                } else {
                                    selectedOptions + t  // 多选：添加
                                }
                            } else {
                                selectedOptions - t      // 多选：移除
                            }
                        }
                    }
                    onSelectionChange(newSelection)
                }
            }
            SelectableTag(
                text = option,
                isShowBorder = isShowBorder,
                selected = isSelected,
                enable = isEnabled,
                defaultBgColor = defaultBgColor,
                onClick = onItemClick,
                modifier = Modifier.weight(1f)
            )
        }
        // 用空白占位补齐最后一行
        val remainder = options.size % columns
        if (remainder > 0) {
            repeat(columns - remainder) {
                Box(modifier = Modifier.weight(1f).height(34.dp))
            }
        }
    }
}
