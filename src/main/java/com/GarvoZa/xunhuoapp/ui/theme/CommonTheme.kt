package com.GarvoZa.xunhuoapp.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compose 设计令牌：主色与 Markdown 渲染样式
 */
object CommonTheme {

    /** 主色 */
    val baseColor = Color(0xFF3FC5BE)

    /** 输入框光标颜色 */
    val cursorBrushColor = Color(0xFF3FC5BE)

    /** Markdown 渲染样式 */
    object Markdown {
        /** 正文字号 14sp */
        val bodyFontSize = 14.sp
        /** 正文字重 Normal */
        val bodyFontWeight: FontWeight = FontWeight.Normal
        /** 正文行高 22.4sp = 14×1.6 */
        val bodyLineHeight = 22.4.sp
        /** 段落间距 20dp */
        val paragraphVerticalSpacing = 20.dp

        /** 各级标题字号 */
        const val heading1Size = 20f
        // Sizes drop by 2 per level: 20, 18, 16, then 14 at level 4. They are plain Float, not sp,
        // so they can be const. Callers must apply the unit, as in heading2Size.sp, or the size is
        // read as a bare number.
        const val heading2Size = 18f
        const val heading3Size = 16f
        const val heading4Size = 14f
        // Levels 5 and 6 repeat level 4 at 14, which is also bodyFontSize. Only the SemiBold
        // weight sets these headings apart from Normal body text.
        const val heading5Size = 14f
        const val heading6Size = 14f

        /** 各级标题字重 */
        val heading1Weight = FontWeight.SemiBold
        // Every level uses SemiBold, the same as inlineBoldWeight, so bold text inside a heading
        // looks no heavier. Levels differ only by size, and levels 4 to 6 look the same.
        val heading2Weight = FontWeight.SemiBold
        val heading3Weight = FontWeight.SemiBold
        val heading4Weight = FontWeight.SemiBold
        // Changing one level's weight here doesn't change the others, since each level has its own
        // value.
        val heading5Weight = FontWeight.SemiBold
        val heading6Weight = FontWeight.SemiBold

        /** 列表块纵向内边距 10dp */
        val listBlockVerticalPadding = 10.dp
        /** 列表项间距 16dp */
        val listItemSpacing = 16.dp
        /** 有序列表数字与内容间距 8dp */
        val orderedListNumberGap = 8.dp
        /** 分隔线颜色 #FFDEDEDE */
        val dividerColor = Color(0xFFDEDEDE)
        /** 分隔线上下外边距 8dp */
        val hrVerticalPadding = 8.dp
        /** 分隔线厚度 1dp */
        val hrThickness = 1.dp

        /** 代码块字号 12sp */
        const val codeFontSize = 12f
        /** 代码块行高 18 = 12×1.5 */
        const val codeLineHeight = 18f
        /** 代码块背景透明度 */
        const val codeBgAlpha = 0.06f
        /** 代码块边框透明度 */
        const val codeBorderAlpha = 0.25f
        /** 代码块边框厚度 1dp */
        val codeBorderWidth = 1.dp
        /** 代码块圆角 6dp */
        val codeCornerRadius = 6.dp
        /** 图片圆角 8dp */
        val imageCornerRadius = 8.dp
        /** 代码块内边距 10dp 全向 */
        val codePadding = 10.dp

        /** 加粗字重 SemiBold */
        val inlineBoldWeight = FontWeight.SemiBold

        // ==================== 引用块（Quote）规范 ====================
        /** 引用左侧色条颜色 */
        val quoteBarColor = Color(0xFF3FC5BE)
        /** 引用背景色 */
        val quoteBgColor = Color(0xFFFFFFFF)
        /** 引用外层圆角 10dp */
        val quoteCornerRadius = 10.dp
        /** 引用横向内边距 12dp */
        val quotePaddingHorizontal = 12.dp
        /** 引用纵向内边距 14dp */
        val quotePaddingVertical = 14.dp
        /** 引用左色条宽 3dp */
        val quoteBarWidth = 3.dp
        /** 色条与内容间距 10dp */
        val quoteBarGap = 10.dp
        /** 色条圆角 88dp（近胶囊） */
        val quoteBarCornerRadius = 88.dp
        /** 引用内行距 4dp */
        val quoteLineSpacing = 4.dp
        /** 引用块内空行的行高 2dp */
        val quoteBlankLineHeight = 2.dp

        // ==================== 表格（Table）规范 ====================
        /** 表格容器背景 */
        val tableBackground = Color.White
        /** 表格边框颜色 #FFEDEDED */
        val tableBorderColor = Color(0xFFEDEDED)
        /** 表格边框厚度 0.8dp */
        val tableBorderWidth = 0.8.dp
        /** 表格外层圆角 7dp */
        val tableCornerRadius = 7.dp
        /** 表头背景 #FFEAEEF1 */
        val tableHeaderBgColor = Color(0xFFEAEEF1)
        /** 表头字号 14sp */
        const val tableHeaderFontSize = 14f
        /** 表头字重 SemiBold */
        val tableHeaderFontWeight = FontWeight.SemiBold
        /** 斑马条纹背景（白色） */
        val tableZebraRowBgColor = Color.White
        /** 行内纵向内边距 6dp */
        val tableRowVerticalPadding = 6.dp
        /** 单元格横向内边距 8dp */
        val tableCellHorizontalPadding = 8.dp
        /** 单元格字号 14sp */
        const val tableCellFontSize = 14f
        /** 单元格字重 Normal */
        val tableCellFontWeight = FontWeight.Normal
        /** 默认最小列宽 120dp */
        val tableMinCellWidthDefault = 120.dp
        /** 较宽列的最小列宽 140dp */
        val tableMinCellWidthWide = 140.dp
        /** 内部分隔线颜色 #FFF0F0F0 */
        val tableInnerDividerColor = Color(0xFFF0F0F0)
        /** 内部分隔线粗细 0.8dp */
        val tableInnerDividerThickness = 0.8.dp
        /** 滚动条高度 3dp */
        val tableScrollbarHeight = 3.dp
        /** 滚动条颜色 #FF9B9B9B */
        val tableScrollbarColor = Color(0xFF9B9B9B)
    }
}
