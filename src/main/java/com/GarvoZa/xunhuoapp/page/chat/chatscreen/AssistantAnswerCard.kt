/*
 * Renders one assistant chat answer as Compose UI: an optional collapsible thinking panel built
 * from reasoning and knowledge text, then a body card that hands the answer text, attachments and
 * all action callbacks to AssistantAnswerCardContent. ImageGrid3x2 lays media URLs out three per
 * row and shows at most six until its toggle is pressed. For each URL it picks VideoThumb or
 * ThumbImage, using FileTypeUtils.isVideo. The open or closed state of both the thinking panel and
 * the grid lives in rememberSaveable, so it survives recomposition and saved-instance restore.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.utils.MarkdownText
import com.GarvoZa.xunhuoapp.utils.FileTypeUtils

/**
 * 通用助手回答卡片：可分享/引用/复制/赞/踩/重答；包含「已完成思考」模块。
 */
@Composable
fun AssistantAnswerCard(
            text: String,
            knowledge: String? = null,
            knowledgeDone: Boolean = false,
            reasoning: String? = null,
            messageId: Any? = null, // 非空时作为折叠状态的保存键
            isLast: Boolean = false,
            onTTS: () -> Unit = {},
            onCopy: () -> Unit = {},
            onResend: () -> Unit = {},
            onSelect: () -> Unit = {},
            onLike: () -> Unit = {},
            onDislike: () -> Unit = {},
            isPlaying: Boolean = false,
            attachments: List<String> = emptyList(),
            onViewAll: () -> Unit = {},
            satisfaction: Boolean? = null,
            onAttachmentClick: (String) -> Unit = {}
) {
            // 思考区：reasoning 为思考内容，knowledge 为知识库内容，messageId 为折叠状态的保存键
            val thinking = reasoning; val requirement = knowledge; val thinkingKey = messageId
            // The panel appears when either source has non-blank text. For example, with reasoning
            // null and knowledge "x", the panel is shown and, once expanded, holds only the
            // knowledge block.
            val hasThinking = !thinking.isNullOrBlank() || !requirement.isNullOrBlank()
            Column(Modifier.fillMaxWidth()) {
                            // 已完成思考区（可折叠）
                            if (hasThinking) {
                                            // With a key, rememberSaveable drops the saved value
                                            // when messageId changes, so a composition slot reused
                                            // for another message starts collapsed again. Without
                                            // a key, the state is tied only to this call's
                                            // position. Both branches start collapsed. Because the
                                            // two calls sit in different branches, a message whose
                                            // key switches between null and non-null gets a fresh
                                            // state.
                                            var expanded by if (thinkingKey != null) {
                                                            rememberSaveable(thinkingKey) { mutableStateOf(false) }
                                            }else{
                                                            rememberSaveable {  mutableStateOf( false) }
                                            }

                                            // The panel uses the same grayBox colour and 12dp
                                            // corners as the answer body card below, so the two
                                            // read as a stacked pair.
                                            Surface(
                                                shape = RoundedCornerShape(12.dp),
                                                color = grayBox,
                                                modifier = Modifier.fillMaxWidth()
                                            ) {
                                                            Column(Modifier.padding(12.dp).fillMaxWidth()) {
                                                                            // The whole header row is the tap target and flips
                                                                            // expanded. The arrow image is static here; nothing
                                                                            // rotates it with the state, unlike the grid toggle.
                                                                            Row(
                                                                                Modifier
                                                                                                .fillMaxWidth()
                                                                                                .clickable { expanded = !expanded },
                                                                                verticalAlignment = Alignment.CenterVertically
                                                                            ) {
                                                                                            Image(painterResource(R.drawable.ic_gou), null, Modifier.size(18.dp))
                                                                                            Spacer(Modifier.width(6.dp))
                                                                                            // The label is fixed and is shown whether the hidden
                                                                                            // content is reasoning, knowledge or both.
                                                                                            Text("已完成思考", color = Color(0xFF222222), style = MaterialTheme.typography.bodyMedium)
                                                                                            Spacer(Modifier.weight(1f))
                                                                                            Image(painterResource(R.drawable.ic_country_arrow), null, Modifier.size(18.dp))
                                                                            }
                                                                            // While collapsed only the header is composed; the
                                                                            // Markdown blocks are built only after expansion.
                                                                            if (expanded) {
                                                                                            // Reasoning is shown before knowledge, and each
                                                                                            // block gets its own 8dp gap above it.
                                                                                            if (!thinking.isNullOrBlank()) {
                                                                                                            Spacer(Modifier.height(8.dp))
                                                                                                            MarkdownText(thinking, Color(0xFF667085))

                                                                                            }
                                                                                            if (!thinking.isNullOrBlank()) {
                                                                                                            Spacer(Modifier.height(8.dp))
                                                                                                            Surface(
                                                                                                                shape = RoundedCornerShape(8.dp),
                                                                                                                color = Color(0xFF3FC5BE).copy(alpha = 0.12f),
                                                                                                            ) {
                                                                                                            }
                                                                                            }
                                                                                            // Knowledge is shown last and is independent of the
                                                                                            // reasoning check, so it can be the panel's only
                                                                                            // content.
                                                                                            if (!requirement.isNullOrBlank()) {
                                                                                                            Spacer(Modifier.height(8.dp))
                                                                                                            MarkdownText(requirement, Color(0xFF667085))
                                                                                            }
                                                                            }
                                                            }
                                            }
                                            // This gap follows the panel even when text is blank
                                            // and no body card comes after it.
                                            Spacer(Modifier.height(8.dp))

                            }

                            // 回答正文卡片
                            if (text.isNotBlank()) {
                                            // The body card, together with its attachments and
                                            // action buttons, is composed only for non-blank text.
                                            // A message with attachments but blank text shows none
                                            // of them.
                                            Surface(
                                                shape = RoundedCornerShape(12.dp),
                                                color = grayBox,
                                                modifier = Modifier.fillMaxWidth()
                                            ) {
                                                // The parameters are renamed on the way through:
                                                // isLast becomes showFooterHint, onTTS becomes
                                                // onVoice, onResend becomes onRefresh, onSelect
                                                // becomes onShare, onViewAll becomes onMoreImages
                                                // and onAttachmentClick becomes onImageClick. Keep
                                                // this mapping in mind when tracing a button back to
                                                // its caller.
                                                AssistantAnswerCardContent(
                                                    text = text,
                                                    attachments = attachments,
                                                    onMoreImages = onViewAll,
                                                    onImageClick = onAttachmentClick,
                                                    showFooterHint = isLast,
                                                    isVoicePlaying = isPlaying,
                                                    onVoice = onTTS,
                                                    onCopy = onCopy,
                                                    onRefresh = onResend,
                                                    onShare = onSelect,
                                                    satisfaction = satisfaction,
                                                    onLike = onLike,
                                                    onDislike = onDislike
                                                )



                                            }
                            }
            }
}

/**
 * Shows media URLs as square tiles, three per row, limited to the first six until the toggle
 * expands the grid. Every tile click reports that tile's URL through onImageClick.
 */
@Composable
internal fun ImageGrid3x2(
            urls: List<String>,
            onUnfoldStateChanged: (() -> Unit)? = null,
            onImageClick: (String) -> Unit = {}
) {
            // Expansion is saved by position and is not keyed on urls, so a new list passed to the
            // same slot keeps the previous open or closed state.
            var expanded by rememberSaveable { mutableStateOf(false) }

            // Every URL becomes one item and is classified once on each recomposition. Duplicates
            // and their order are kept as given.
            val mediaItems: List<GridMediaItem> = buildList { addAll(urls) }.map { url ->
                            GridMediaItem(
                                url = url,
                                isVideo = FileTypeUtils.isVideo(url)
                            )
            }
            // 处理URL列表，只显示前6张，展开后显示全部
            val visibleMedia = if (expanded) mediaItems else mediaItems.take(6)
            // Example with 7 URLs: collapsed, take(6) gives rows of 3 and 3; expanded, it gives
            // rows of 3, 3 and 1.
            val rows = visibleMedia.chunked(3)

            // The toggle depends on the full list size, so exactly 6 URLs show no toggle and 7 do.
            // An empty list produces no rows and no toggle.
            val showToggle = urls.size > 6
            // 箭头旋转动画
            val arrowRotation = animateFloatAsState(
                targetValue = if (expanded) 180f else 0f,
                animationSpec = tween(durationMillis = 200),
                label = "moreArrowRotation"
            )

            // spacedBy puts 13dp between every child, including the spacer before the toggle. The
            // gap above the toggle is therefore 13 + 8 + 13 = 34dp.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(13.dp),
                horizontalAlignment = Alignment.Start
            ) {
                            // Each chunk becomes one Row of up to three tiles.
                            rows.forEach { row ->
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                horizontalArrangement = Arrangement.spacedBy(13.dp),
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                            // Every tile gets equal weight and a 1:1 aspect
                                                            // ratio. For a width W, each cell is (W − 26dp) / 3
                                                            // square, because two 13dp gaps sit between three
                                                            // cells.
                                                            row.forEach { item ->
                                                                            Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                                                                                            // The video check decides only which thumbnail
                                                                                            // composable is used; both report the same URL on
                                                                                            // click.
                                                                                            if (item.isVideo) {
                                                                                                            VideoThumb(
                                                                                                                url = item.url,
                                                                                                                onClick = { onImageClick(item.url) }
                                                                                                            )
                                                                                            } else {
                                                                                                            ThumbImage(
                                                                                                                url = item.url,
                                                                                                                onClick = { onImageClick(item.url) }
                                                                                                            )
                                                                                            }
                                                                            }
                                                            }
                                                            // A short last row is padded with weighted square
                                                            // spacers, so its tiles keep the same size and left
                                                            // alignment as full rows. A row of 1 gets 2 spacers;
                                                            // a full row gets none.
                                                            val filled = row.size
                                                            repeat(3 - filled) {
                                                                            Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                                                            }
                                            }
                            }
                            // 展开/收起按钮
                            if (showToggle) {
                                            // This 8dp spacer is a Column child, so the 13dp
                                            // spacing applies on both sides of it as well.
                                            Spacer(Modifier.height(8.dp))
                                            Row(
                                                Modifier.fillMaxWidth(),
                                                horizontalArrangement = Arrangement.Center,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                            // A fixed 32dp box gives the toggle its tap area,
                                                            // whatever size the arrow image is.
                                                            Box(
                                                                modifier = Modifier
                                                                                .size(32.dp)
                                                                                .clickable {
                                                                                                // The state flips before the callback runs. The
                                                                                                // callback receives no argument, so a caller that
                                                                                                // needs the new state must track it itself.
                                                                                                expanded = !expanded
                                                                                                onUnfoldStateChanged?.invoke()
                                                                                },
                                                                contentAlignment = Alignment.Center
                                                            ) {
                                                                            // The accessibility label follows the state: it
                                                                            // announces collapse while expanded and "show more"
                                                                            // while collapsed.
                                                                            Image(
                                                                                painter = painterResource(R.drawable.ic_unfold),
                                                                                contentDescription = if (expanded) "收起图片" else "展开更多图片",
                                                                                modifier = Modifier.graphicsLayer {
                                                                                                // The animated value is read inside the
                                                                                                // graphicsLayer block, so each frame of the 0 to 180
                                                                                                // degree, 200ms turn updates the layer rotation
                                                                                                // without recomposing the Image.
                                                                                                rotationZ = arrowRotation.value
                                                                                }
                                                                            )
                                                            }
                                            }
                            }
            }
}

/**
 * Shows a video tile as a cropped image loaded from the URL with a centred play icon on top. The
 * whole rounded tile is the click target.
 */
@Composable
private fun VideoThumb(url: String, onClick: () -> Unit) {
            // fillMaxSize fills the square Box given by the grid cell, and the clip rounds both
            // the image and the click ripple to 8dp.
            Box(
                Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { onClick() }
            ) {
                            // The same URL string is handed to Coil as an image request, and
                            // ContentScale.Crop fills the square without letterboxing.
                            val painter = rememberAsyncImagePainter(url)
                            Image(
                                painter = painter,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.matchParentSize()
                            )
                            // 播放按钮
                            Box(
                                Modifier
                                                .align(Alignment.Center)
                                                .size(32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                            // The play icon's Box has no click handler of its own,
                                            // so taps on the icon still reach the outer tile's
                                            // clickable.
                                            Image(
                                                painter = painterResource(R.drawable.ic_play),
                                                contentDescription = "播放视频",
                                                modifier = Modifier.size(32.dp)
                                            )
                            }
            }
}
