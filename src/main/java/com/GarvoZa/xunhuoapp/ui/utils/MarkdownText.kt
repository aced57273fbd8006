/*
 * Renders a Markdown-like string as a Compose column, one source line at a time. MarkdownText
 * normalizes the text into lines and walks them with an index, trying block kinds in a fixed
 * order: table, rule, fence, quote, heading, bullet list, ordered list, lone image, then
 * paragraph. Each parse helper returns its pieces plus the number of lines it consumed, and the
 * loop advances by that count. Inline formatting is limited to **bold** through renderWithBold,
 * which every text-bearing block uses. Tables are drawn at a fixed width per column inside a
 * horizontal scroll, with a custom scrollbar that reads the same ScrollState.
 */
package com.GarvoZa.xunhuoapp.ui.utils

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

/**
 * Captures one to three digits followed by "." or ")" and required whitespace; for "  12) foo"
 * group 1 is "12" and group 2 is "foo", while "1234. x" does not match.
 */
private val orderedLineRegex = Regex("^\\s*(\\d{1,3})[.\\)]\\s+(.*)$")
/**
 * Group 1 is always the literal ``` at column zero, so an indented fence is not recognized; group
 * 2 is an optional word after it.
 */
private val fenceStartRegex = Regex("^(```)(\\w+)?.*$")
/**
 * Allows up to three leading spaces and requires whitespace after one to six hashes, so "#foo" and
 * "####### x" are not headings and fall through to later checks.
 */
private val atxHeadingRegex = Regex("^\\s{0,3}(#{1,6})\\s+(.+?)\\s*$")
/**
 * The three or more marker characters must be the same and contiguous, so "- - -" is not a rule.
 */
private val hrRegex = Regex("^\\s{0,3}(?:-{3,}|\\*{3,}|_{3,})\\s*$")

/**
 * The alt text cannot contain "]" and the URL cannot contain ")", so a URL with a closing
 * parenthesis is cut short at it.
 */
private val imageInlineRegex = Regex("""(?i)!\[([^\]]*)\]\(([^)]+)\)""")

/**
 * The before and after text stay untrimmed so the caller can test them with isBlank; url and alt
 * are trimmed.
 */
private data class InlineImagePieces(
    val before: String,
    val url: String,
    val alt: String,
    val after: String
)

/**
 * Whitespace after the marker is required, which keeps "---" out of this pattern; "* * *" does
 * match, as a bullet whose body is "* *".
 */
private val bulletLineRegex = Regex("^\\s{0,3}([-*+])\\s+(.*)$")

/**
 * Column alignment taken from the colons in a table separator cell.
 */
private enum class Align { LEFT, CENTER, RIGHT }

/**
 * The header count fixes the column count; parseTableBlock gives aligns one entry per header and
 * pads or cuts each row to that count.
 */
private data class TableBlock(
    val headers: List<String>,
    val aligns: List<Align>,
    val rows: List<List<String>>
)

/**
 * Every branch advances i by at least one line, so the loop ends; the order of checks matters, for
 * example a pipe line followed by "---" becomes a table before the rule check ever sees the "---".
 */
@Composable
fun MarkdownText(
    text: String,
    color: Color
) {
    /**
     * Lines may be empty; normalization has already turned literal backslash-n and "/n" sequences
     * into breaks.
     */
    val lines = text.normalizeLines()

    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        var i = 0

        while (i < lines.size) {
            // Only the trailing whitespace is trimmed, so the leading indentation limits in the
            // regexes still apply.
            val line = lines[i].trimEnd()

            // Each blank line adds its own spacer, so several blank lines in a row stack vertical
            // space.
            if (line.isBlank()) {
                Spacer(Modifier.height(CommonTheme.Markdown.paragraphVerticalSpacing))
                i++
                continue
            }

            // 1) 表格（多行结构，优先识别）
            if (isTableHeaderCandidate(line)
                && i + 1 < lines.size
                && isTableSeparatorLine(lines[i + 1])
            ) {
                // The consumed count covers the header, the separator and every body row, but not
                // the line that ended the table.
                val (table, consumed) = parseTableBlock(lines, i)
                MarkdownTableFancy(table, color, true, minCellWidth = CommonTheme.Markdown.tableMinCellWidthWide)
                i += consumed
                continue
            }

            // 2) 分割线
            if (isHrLine(line)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = CommonTheme.Markdown.hrVerticalPadding)
                        .height(CommonTheme.Markdown.hrThickness)
                        .background(CommonTheme.Markdown.dividerColor)
                )
                i++
                continue
            }

            // 3) 代码块（```...```）
            if (isFenceStart(line)) {
                // The consumed count includes both fence lines when the block is closed.
                val (codeLines, consumed) = parseFencedBlock(lines, i)
                MarkdownCodeBlock(codeLines, color)
                i += consumed
                continue
            }

            // 4) 引用块（>）— 连续 > 行合并成一个引用块
            if (isQuoteLine(line)) {
                // Quote lines are merged only while they are consecutive; a blank line ends the
                // block.
                val (quoteLines, consumed) = parseBlockQuote(lines, i)
                MarkdownBlockQuote(quoteLines, color)
                i += consumed
                continue
            }

            // 5) 标题（# ~ ######）
            if (atxHeadingRegex.matches(line)) {
                // This cannot be null, because matches() on the same line has just succeeded.
                val m = atxHeadingRegex.find(line)!!
                val level = m.groupValues[1].length
                val content = m.groupValues[2].trim()

                val (size, weight) = headingStyle(level)
                Text(
                    text = renderWithBold(content),
                    color = color,
                    fontSize = size.sp,
                    fontWeight = weight
                )
                i++
                continue
            }

            // 6) 无序列表（- * +）
            if (bulletLineRegex.matches(line)) {
                // Blank lines inside the list are skipped without splitting it, and blank lines
                // after the last item are swallowed too, so no paragraph spacer follows the list;
                // an ordered line ends the bullet list.
                val items = mutableListOf<String>()
                while (i < lines.size) {
                    val cur = lines[i]
                    // 允许中间夹杂空行
                    if (cur.isBlank()) {
                        i++
                        continue
                    }
                    // matchEntire runs on the untrimmed line; trailing spaces land in group 2 and
                    // are trimmed away.
                    val m = bulletLineRegex.matchEntire(cur) ?: break
                    items += m.groupValues[2].trim()
                    i++
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = CommonTheme.Markdown.listBlockVerticalPadding),
                    verticalArrangement = Arrangement.spacedBy(CommonTheme.Markdown.listItemSpacing)
                ) {
                    // The bullet dot reuses the quote bar color.
                    items.forEach { body ->
                        BulletParagraph(text = renderWithBold(body), color = color, dotColor = CommonTheme.Markdown.quoteBarColor)
                    }
                }
                // i 已经在 while 中前进
                continue
            }

            // 7) 有序列表（1. 2. ...）
            if (orderedLineRegex.matches(line)) {
                // The source numbers are kept, not renumbered, so "1. 1. 1." displays as 1, 1, 1.
                val items = mutableListOf<Pair<String, String>>() // (number, body)
                while (i < lines.size) {
                    val cur = lines[i]
                    if (cur.isBlank()) {
                        i++
                        continue
                    }
                    val m = orderedLineRegex.matchEntire(cur) ?: break
                    items += (m.groupValues[1] to m.groupValues[2].trim())
                    i++
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = CommonTheme.Markdown.listBlockVerticalPadding),
                    // 间距：CommonTheme.Markdown.listItemSpacing
                    verticalArrangement = Arrangement.spacedBy(CommonTheme.Markdown.listItemSpacing)
                ) {
                    items.forEach { (num, body) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The number is always followed by ".", so a source item written as
                            // "3)" displays as "3.".
                            Text(
                                text = "$num.",
                                color = color,
                                fontSize = CommonTheme.Markdown.bodyFontSize,
                                fontWeight = CommonTheme.Markdown.bodyFontWeight,
                                lineHeight = CommonTheme.Markdown.bodyLineHeight
                            )
                            Spacer(Modifier.width(CommonTheme.Markdown.orderedListNumberGap))
                            Text(
                                text = renderWithBold(body),
                                color = color,
                                fontSize = CommonTheme.Markdown.bodyFontSize,
                                fontWeight = CommonTheme.Markdown.bodyFontWeight,
                                lineHeight = CommonTheme.Markdown.bodyLineHeight
                            )
                        }
                    }
                }
                continue
            }

            // 8) 纯图片行：![alt](url)
            val img = extractInlineImage(line)
            // Only a line that is nothing but one image becomes a picture block; with text around
            // it, the line falls to the paragraph branch and the markup shows as literal text.
            if (img != null && img.before.isBlank() && img.after.isBlank()) {
                // 整行就是一张图：单独成块
                MarkdownImage(url = img.url, alt = img.alt, color = color)
                i++
                continue
            }

            // 9) 普通段落（含行内图片时按原文 + 加粗渲染）
            Text(
                text = renderWithBold(line),
                color = color,
                fontSize = CommonTheme.Markdown.bodyFontSize,
                fontWeight = CommonTheme.Markdown.bodyFontWeight,
                lineHeight = CommonTheme.Markdown.bodyLineHeight
            )
            // Each non-blank line becomes its own Text, so consecutive lines are not joined into
            // one paragraph.
            i++
        }
    }
}

/**
 * The caller always passes a non-null alt, so an empty alt reaches contentDescription as an empty
 * string rather than "image".
 */
@Composable
private fun MarkdownImage(url: String, alt: String?, color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CommonTheme.Markdown.imageCornerRadius))
    ) {
        AsyncImage(
            model = url,
            contentDescription = alt ?: "image",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * The background and border are translucent versions of the text color, at 6% and 25% alpha;
 * because the box scrolls horizontally, the text gets an unbounded width and long code lines do
 * not wrap.
 */
@Composable
private fun MarkdownCodeBlock(lines: List<String>, color: Color) {
    val bg = color.copy(alpha = 0.06f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = CommonTheme.Markdown.codeBorderWidth,
                color = color.copy(alpha = 0.25f),
                shape = RoundedCornerShape(CommonTheme.Markdown.codeCornerRadius)
            )
            .clip(RoundedCornerShape(CommonTheme.Markdown.codeCornerRadius))
            .background(bg)
            .horizontalScroll(rememberScrollState())
            .padding(CommonTheme.Markdown.codePadding)
    ) {
        // The lines keep their original indentation, because parseFencedBlock adds them untrimmed.
        Text(
            text = lines.joinToString("\n"),
            color = color,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp
        )
    }
}

/**
 * Returns a font size in sp with a weight; levels 4 to 6 share 14sp, and the else branch also
 * catches any level outside 1 to 5.
 */
@Composable
private fun headingStyle(level: Int): Pair<Float, FontWeight> {
    return when (level) {
        1 -> 20f to CommonTheme.Markdown.heading1Weight
        2 -> 18f to CommonTheme.Markdown.heading2Weight
        3 -> 16f to CommonTheme.Markdown.heading3Weight
        4 -> 14f to CommonTheme.Markdown.heading4Weight
        5 -> 14f to CommonTheme.Markdown.heading5Weight
        else -> 14f to CommonTheme.Markdown.heading6Weight
    }
}

/**
 * 只处理 **bold**（不做更多 markdown）。
 */
@Composable
private fun renderWithBold(src: String, weight: FontWeight = CommonTheme.Markdown.inlineBoldWeight): AnnotatedString = buildAnnotatedString {
    // The non-greedy match pairs the nearest markers; for "x **y** z" the match spans 2..6, so "x
    // " is appended, "y" is appended bold, start becomes 7 and " z" follows, while an unpaired
    // "**" stays as literal text.
    var start = 0
    val regex = Regex("""\*\*(.+?)\*\*""")
    regex.findAll(src).forEach { mm ->
        append(src.substring(start, mm.range.first))
        pushStyle(SpanStyle(fontWeight = weight))
        append(mm.groupValues[1])
        pop()
        start = mm.range.last + 1
    }
    // Appends whatever follows the last bold span, or the whole string when there was no match.
    if (start < src.length) append(src.substring(start))
}

/**
 * A separator cell needs at least three dashes, with optional colons at either end; "--" and ":-:"
 * fail.
 */
private val cellSepRegex = Regex("""^:?-{3,}:?$""")

private fun isFenceStart(line: String): Boolean = fenceStartRegex.matches(line)
private fun isHrLine(line: String): Boolean = hrRegex.matches(line)

/**
 * Any amount of leading whitespace is allowed before ">", unlike the three-space limit of the
 * heading and bullet patterns.
 */
private fun isQuoteLine(line: String): Boolean {
    val t = line.trimStart()
    return t.startsWith(">")
}

/**
 * Removes only one level, so "> > x" becomes "> x", which the quote renderer shows as plain text;
 * the leading whitespace before ">" is dropped as well.
 */
private fun stripQuotePrefix(line: String): String {
    val t = line.trimStart()
    if (!t.startsWith(">")) return line
    // 去掉一个层级的 ">", 以及它后面的一个空格（可选）
    val rest = t.drop(1)
    return if (rest.startsWith(" ")) rest.drop(1) else rest
}

/**
 * Returns the stripped lines and how many were consumed; the count is at least one, because the
 * caller checked that the first line is a quote.
 */
private fun parseBlockQuote(lines: List<String>, start: Int): Pair<List<String>, Int> {
    var i = start
    val out = mutableListOf<String>()
    while (i < lines.size && isQuoteLine(lines[i])) {
        out += stripQuotePrefix(lines[i])
        i++
    }
    return out to (i - start)
}

/**
 * The closing fence must be ``` at column zero, with only whitespace after it; an indented fence
 * does not close the block, and the word after the opening fence is ignored.
 */
private fun parseFencedBlock(lines: List<String>, start: Int): Pair<List<String>, Int> {
    val startLine = lines[start]
    // This cannot be null, because the caller already tested the line with isFenceStart.
    val m = fenceStartRegex.find(startLine)!!
    val fence = m.groupValues[1]
    // 终止条件：与起始相同的围栏标记
    val endRegex = Regex("^" + Regex.escape(fence) + "\\s*$")

    val out = mutableListOf<String>()
    var i = start + 1
    while (i < lines.size) {
        val cur = lines[i].trimEnd()
        if (endRegex.matches(cur)) {
            return out to (i + 1 - start)
        }
        out += lines[i]
        i++
    }
    // 没闭合：把剩余全当代码
    return out to (i - start)
}

/**
 * Only the first image on the line is extracted; any later image stays inside the after text.
 */
private fun extractInlineImage(line: String): InlineImagePieces? {
    val m = imageInlineRegex.find(line) ?: return null
    val before = line.substring(0, m.range.first)
    val after = line.substring(m.range.last + 1)
    val alt = m.groupValues[1].trim()
    val url = m.groupValues[2].trim()
    return InlineImagePieces(before = before, url = url, alt = alt, after = after)
}

/**
 * "\r\n" is replaced before a lone "\r", so a CRLF pair becomes one break, not two; "a/n1" splits
 * into "a" and "1".
 */
private fun String.normalizeLines(): List<String> {
    return this
        .replace('\u00A0', ' ')
        .replace("\\n", "\n")
        // "/n" followed by a letter is a path or word such as "and/nor", not a line break.
        .replace(Regex("/n(?![A-Za-z])"), "\n")
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .split('\n')
}

/**
 * Any line with a pipe that is not itself a separator row can start a table.
 */
private fun isTableHeaderCandidate(line: String): Boolean {
    val s = line.trim()
    // 必须含表格结构：|
    if (!s.contains('|')) return false
    return !isTableSeparatorLine(s)
}

/**
 * Outer pipes are stripped and empty cells are dropped, so "| :--- | ---: |" yields [":---",
 * "---:"] and passes; a bare "---" also passes, which is why it makes a table under a pipe line.
 */
private fun isTableSeparatorLine(line: String): Boolean {
    val s = line.trim()
    if (!s.contains('-')) return false
    // 必须像：---|---|---
    val cells = s.trim('|').split('|').map { it.trim() }.filter { it.isNotEmpty() }
    if (cells.isEmpty()) return false
    return cells.all { cellSepRegex.matches(it) }
}

/**
 * ":--" gives LEFT, "--:" gives RIGHT, ":-:" gives CENTER, and a plain or empty token gives LEFT.
 */
private fun parseAlign(token: String): Align {
    val t = token.trim()
    val left = t.startsWith(":")
    val right = t.endsWith(":")
    return when {
        left && right -> Align.CENTER
        right -> Align.RIGHT
        else -> Align.LEFT
    }
}

/**
 * Trims whitespace and then every pipe at both ends; empty interior cells are kept, so "| a | | b
 * |" gives ["a", "", "b"], and any pipe in the cell text always splits.
 */
private fun splitRow(line: String): List<String> {
    val body = line.trim().trim('|')

    return body.split('|').map { it.trim() }
}

/**
 * Requires that start + 1 exists and is a separator line; the callers check both before calling.
 */
private fun parseTableBlock(lines: List<String>, start: Int): Pair<TableBlock, Int> {
    val header = splitRow(lines[start])
    val sep = splitRow(lines[start + 1])

    // The separator row is split with splitRow, so its empty cells keep their positions; a missing
    // token becomes "" and maps to LEFT.
    val aligns = header.indices.map { idx ->
        val token = sep.getOrNull(idx).orEmpty()
        parseAlign(token)
    }

    val rows = mutableListOf<List<String>>()
    var i = start + 2

    while (i < lines.size) {
        val raw = lines[i]
        val trimmed = raw.trim()

        // 表格结束条件：空行、不含 |，或是分隔线
        if (trimmed.isEmpty() || !trimmed.contains('|') || isTableSeparatorLine(trimmed)) break

        val cells = splitRow(raw)
        // A short row is padded with empty cells and a long row loses its extra cells, so every
        // row has exactly one cell per header.
        val normalized = header.indices.map { idx -> cells.getOrNull(idx)?.trim().orEmpty() }
        rows += normalized
        i++
    }

    // With a header, a separator and two rows followed by a blank line, i ends at start + 4 and
    // the consumed count is 4.
    return TableBlock(header, aligns, rows) to (i - start)
}

/**
 * Inside a quote only headings and bold text are recognized; lists, fences and nested quotes show
 * as plain text.
 */
@Composable
private fun MarkdownBlockQuote(lines: List<String>, color: Color) {
    val accent = CommonTheme.Markdown.quoteBarColor
    val bg = CommonTheme.Markdown.quoteBgColor


    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min) // 让内部 fillMaxHeight 生效
            .clip(RoundedCornerShape(CommonTheme.Markdown.quoteCornerRadius))
            .background(bg)
            .padding(
                horizontal = CommonTheme.Markdown.quotePaddingHorizontal,
                vertical = CommonTheme.Markdown.quotePaddingVertical,
            ),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .width(CommonTheme.Markdown.quoteBarWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(CommonTheme.Markdown.quoteBarCornerRadius))
                .background(accent)
        )

        Spacer(Modifier.width(CommonTheme.Markdown.quoteBarGap))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(CommonTheme.Markdown.quoteLineSpacing)
        ) {
            lines.forEach { raw ->
                val line = raw.trimEnd()
                if (line.isBlank()) {
                    // A line that was only ">" is empty after stripping and becomes a spacer here.
                    Spacer(Modifier.height(CommonTheme.Markdown.quoteBlankLineHeight))
                } else {
                    // matchEntire on the trimmed line, so the heading pattern's own indentation
                    // limit still applies.
                    atxHeadingRegex.matchEntire(line)?.let { m ->
                        val level = m.groupValues[1].length
                        val content = m.groupValues[2].trim()
                        val (size, weight) = headingStyle(level)
                        Text(
                            text = renderWithBold(content),
                            color = color,
                            fontSize = size.sp,
                            fontWeight = weight
                        )
                    } ?: Text(
                        text = renderWithBold(line),
                        color = color,
                        fontSize = CommonTheme.Markdown.bodyFontSize,
                        fontWeight = CommonTheme.Markdown.bodyFontWeight,
                        lineHeight = CommonTheme.Markdown.bodyLineHeight
                    )
                }
            }
        }
    }
}

/**
 * Maps the source alignment to the horizontal alignment of the column that holds the cell text.
 */
@Composable
private fun cellAlignment(align: Align): Alignment.Horizontal = when (align) {
    Align.LEFT -> Alignment.Start
    Align.CENTER -> Alignment.CenterHorizontally
    Align.RIGHT -> Alignment.End
}

/**
 * Every cell is exactly minCellWidth wide, so the table width is that value times the column
 * count; when scrollable is false the scroll state is never attached, its maxValue stays 0 and no
 * scrollbar is drawn.
 */
@Composable
private fun MarkdownTableFancy(
    table: TableBlock,
    color: Color,
    scrollable: Boolean = true,
    minCellWidth: Dp = CommonTheme.Markdown.tableMinCellWidthDefault
) {
    // splitRow always returns at least one element, so cols is at least one.
    val cols = table.headers.size

    val border = CommonTheme.Markdown.tableBorderColor
    val headerBg = CommonTheme.Markdown.tableHeaderBgColor
    val zebra = CommonTheme.Markdown.tableZebraRowBgColor
    val inner = CommonTheme.Markdown.tableInnerDividerColor
    val innerW = CommonTheme.Markdown.tableInnerDividerThickness

    val tableWidth = minCellWidth * cols
    val scrollState = rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CommonTheme.Markdown.tableCornerRadius))
            .background(CommonTheme.Markdown.tableBackground)
            .border(
                CommonTheme.Markdown.tableBorderWidth,
                border,
                RoundedCornerShape(CommonTheme.Markdown.tableCornerRadius)
            )
    ) {
        Column {

            // 外层横向滚动（scrollable=true 时才包）
            if (scrollable) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(scrollState)
                ) {
                    TableContent(
                        table = table,
                        color = color,
                        headerBg = headerBg,
                        zebra = zebra,
                        inner = inner,
                        innerW = innerW,
                        minCellWidth = minCellWidth,
                        tableWidth = tableWidth
                    )
                }
            } else {
                // 不滚动：直接放表格内容
                TableContent(
                    table = table,
                    color = color,
                    headerBg = headerBg,
                    zebra = zebra,
                    inner = inner,
                    innerW = innerW,
                    minCellWidth = minCellWidth,
                    tableWidth = tableWidth
                )
            }

            // The bottom gap is added even when no scrollbar is drawn.
            Spacer(Modifier.height(4.dp))

            // 底部横向滚动条
            HorizontalScrollbar(scrollState)
        }
    }
}

/**
 * Lays out a header row, a divider, then the body rows, with dividers between rows but not after
 * the last one, all inside a column of fixed tableWidth.
 */
@Composable
private fun TableContent(
    table: TableBlock,
    color: Color,
    headerBg: Color,
    zebra: Color,
    inner: Color,
    innerW: Dp,
    minCellWidth: Dp,
    tableWidth: Dp
) {
    val cols = table.headers.size

    Column(modifier = Modifier.width(tableWidth)) {
        // header row
        Row(
            modifier = Modifier
                .background(headerBg)
                .fillMaxWidth()
                .padding(vertical = CommonTheme.Markdown.tableRowVerticalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A header with no matching alignment entry falls back to LEFT.
            table.headers.forEachIndexed { idx, h ->
                val align = table.aligns.getOrNull(idx) ?: Align.LEFT
                Column(
                    modifier = Modifier
                        .width(minCellWidth)
                        .padding(horizontal = CommonTheme.Markdown.tableCellHorizontalPadding),
                    horizontalAlignment = cellAlignment(align)
                ) {
                    Text(
                        text = renderWithBold(h),
                        color = color,
                        fontSize = 14.sp,
                        fontWeight = CommonTheme.Markdown.tableHeaderFontWeight,
                        softWrap = true
                    )
                }
            }
        }

        // header bottom divider
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(innerW)
                .background(inner)
        )

        // body rows
        table.rows.forEachIndexed { rIdx, row ->
            Row(
                modifier = Modifier
                    .background(zebra)
                    .fillMaxWidth()
                    .padding(vertical = CommonTheme.Markdown.tableRowVerticalPadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pads or cuts the row to the column count; a two-cell row in a three-column table
                // gets one "" appended.
                val safe = if (row.size < cols) row + List(cols - row.size) { "" } else row.take(cols)

                safe.forEachIndexed { cIdx, cell ->
                    val align = table.aligns.getOrNull(cIdx) ?: Align.LEFT
                    Column(
                        modifier = Modifier
                            .width(minCellWidth)
                            .padding(horizontal = CommonTheme.Markdown.tableCellHorizontalPadding),
                        horizontalAlignment = cellAlignment(align)
                    ) {
                        Text(
                            text = renderWithBold(cell),
                            color = color,
                            fontSize = 14.sp,
                            fontWeight = CommonTheme.Markdown.tableCellFontWeight,
                            softWrap = true
                        )
                    }
                }
            }

            // Skips the divider after the last row, so the table border closes the bottom.
            if (rIdx < table.rows.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(innerW)
                        .background(inner)
                )
            }
        }
    }
}

/**
 * Draws a thumb whose width and position follow the scroll state, using Row weights so that the
 * fractions are shares of the full width.
 */
@Composable
private fun HorizontalScrollbar(
    scrollState: ScrollState
) {
    val barHeight = CommonTheme.Markdown.tableScrollbarHeight
    val trackColor = CommonTheme.Markdown.tableScrollbarColor

    // 没法滚动就别画
    if (scrollState.maxValue <= 0) return

    // thumb 占比：用 viewport/(viewport+max) 估算
    val viewport = scrollState.viewportSize.toFloat()
    val total = (scrollState.maxValue + viewport).toFloat()
    // With a viewport of 300 and maxValue 600, total is 900 and the thumb takes a third of the
    // width; the 15% floor keeps the thumb visible on very wide tables.
    val thumbFraction = (viewport / total).coerceIn(0.15f, 1f) // 最小 15%

    // 当前位置占比
    val progress = scrollState.value.toFloat() / scrollState.maxValue.toFloat()

    // 剩余空间
    val rest = (1f - thumbFraction).coerceAtLeast(0f)

    // 计算 left/right 的占比
    val leftFrac = (progress * rest).coerceAtLeast(0f)
    // At value 300, progress is 0.5 and rest is about 0.667, so left and right each get about
    // 0.333 and the thumb sits in the middle.
    val rightFrac = (rest - leftFrac).coerceAtLeast(0f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .height(barHeight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧空白（滚动后出现）
        if (leftFrac > 0f) {
            // Compose rejects a weight of zero, so a zero fraction uses a zero-width spacer
            // instead.
            Spacer(Modifier.weight(leftFrac))
        } else {
            Spacer(Modifier.width(0.dp))
        }

        // thumb
        Box(
            modifier = Modifier
                .weight(thumbFraction)
                .fillMaxHeight()
                .clip(RoundedCornerShape(999.dp))
                .background(trackColor)
        )

        // 右侧空白
        if (rightFrac > 0f) {
            Spacer(Modifier.weight(rightFrac))
        } else {
            Spacer(Modifier.width(0.dp))
        }
    }
}

/**
 * The dot is drawn over the text in a Box, and the text's first-line indent equals the dot plus
 * the gap, so the first line starts after the dot while wrapped lines start at the left edge under
 * it.
 */
@Composable
fun BulletParagraph(
    text: AnnotatedString,
    color: Color,
    modifier: Modifier = Modifier,
    dotSize: Dp = 5.dp,
    dotColor: Color = Color(0xFF3FC5BE),
    textGap: Dp = 10.dp
) {
    // The density converts the dp indent to sp; the same dp value gives a different sp value as
    // the font scale changes.
    val density = LocalDensity.current

    // 需要把“圆点+间距”折算成“无序号项的首行缩进（sp）”
    val indentSp = with(density) { (dotSize + textGap).toSp() }

    // The first-line indent is the dot size plus the gap, converted to sp; with the defaults that
    // is 5dp + 10dp, which is 15sp at a font scale of 1.
    Box(modifier = modifier.fillMaxWidth()) {

        // 圆点画在第一行位置（不影响段落流）
        Canvas(
            modifier = Modifier
                .size(dotSize)
                .offset(x = 0.dp, y = 8.7.dp) // 微调圆点的垂直位置
        ) {
            drawCircle(color = dotColor)
        }

        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = color,
            fontSize = CommonTheme.Markdown.bodyFontSize,
            fontWeight = CommonTheme.Markdown.bodyFontWeight,
            lineHeight = CommonTheme.Markdown.bodyLineHeight,
            style = TextStyle(
                textIndent = TextIndent(
                    firstLine = indentSp,  // 第一行缩进，让圆点“空出位置”
                    restLine = 0.sp
                )
            )
        )
    }
}
