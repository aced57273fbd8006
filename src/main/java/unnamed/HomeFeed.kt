/*
 * Shows content items as a two-column staggered grid of cards, with an optional full-width header
 * and a status footer, and asks the caller for more data as scrolling reaches the end. FeedGrid
 * keeps the grid's scroll state. An effect watches the last visible grid index and passes it to
 * onVisibleIndex, which decides whether to call onReachEnd. FeedCard draws each item and uses
 * formatCount for its view count. feedFooter and two centered overlays cover loading, end-of-list
 * and empty states.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.ContentItemVO
import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt.dropShadow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * When headerCount > 0, the header is placed as one full-width grid item. headerCount is also
 * subtracted from grid indices before the end-of-list check, so it must match the slots the header
 * really takes.
 */
@Composable
fun FeedGrid(
    items: List<ContentItemVO>,
    isLoading: Boolean,
    hasMore: Boolean,
    totalCount: Int,
    onReachEnd: () -> Unit,
    onClickItem: (ContentItemVO) -> Unit,
    headerCount: Int = 0, // header 占用槽位数
    header: @Composable () -> Unit = {}
) {
    val listState = rememberLazyStaggeredGridState()

    // 监听最后可见 index，触底加载
    LaunchedEffect(listState, items.size, headerCount) {
        // Gives -1 while nothing is laid out; onVisibleIndex ignores this because it needs
        // listSize > 0.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collectLatest { lastIndex ->
                onVisibleIndex(
                    lastIndex,
                    headerCount = headerCount,
                    listSize = items.size,
                    onReachEnd = onReachEnd
                )
            }
    }

    Box(Modifier.fillMaxSize().background(Color.Transparent)) {
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalItemSpacing = 12.dp,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            if (headerCount > 0) {
                item(span = StaggeredGridItemSpan.FullLine) { header() }
            }

            items(
                count = items.size,
                key = { index -> items[index].id ?: index.toLong() },   // 稳定 key
            ) { index ->
                val item = items[index]
                FeedCard(item) { onClickItem(item) }
            }

            // The footer slot is always added. It has no content while the list is empty, which
            // leaves room for the centered overlays.
            item(span = StaggeredGridItemSpan.FullLine) {
                feedFooter(hasMore, totalCount, items)
            }

        }

        // This shows only while the first page is loading. Once items exist, the footer shows the
        // loading state instead.
        if (isLoading && items.isEmpty()) {
            Text(
                "加载中…",
                color = Color(0xFF666666),
                modifier = Modifier.align(Alignment.Center)
            )
        }
        // The empty message needs all three conditions, so it never flashes during a load.
        if (!isLoading && totalCount == 0 && items.isEmpty()) {
            Text(
                "暂无数据",
                color = Color(0xFF666666),
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}


/* ----------------------------- Card ----------------------------- */

@Composable
private fun FeedCard(item: ContentItemVO, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape = RoundedCornerShape(10.dp),
                shadowColor = Color(0xFF949494),
                alpha = 0.06f,
                blurPt = 6f,
                spreadPt = 1f,
                offsetXPt = 0f,
                offsetYPt = 3f
            )
            .clickable { onClick() }
    ) {
        Column {
            // 图片自己做圆角裁剪（顶部左右 10dp，底部 0）
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
            ) {
                // The image has no fixed height, so each card's height follows its loaded image.
                // This is what makes the columns staggered.
                AsyncImage(
                    model = item.fileUrl,
                    contentDescription = item.title ?: "",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )

                // The play icon is drawn only for items whose videoType is exactly 2.
                if (item.videoType == 2) {
                    Image(
                        painter = painterResource(R.drawable.ic_play),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 9.dp, end = 9.dp)
                            .size(20.dp),
                        contentScale = ContentScale.Fit
                    )
                }

                // The view-count pill sits on the image's bottom-left corner. Its 88dp corner
                // radius is larger than the pill's height, so both ends are fully round. The 0x40
                // alpha gives a light translucent black behind the white text.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 6.dp, bottom = 6.dp)
                        .clip(RoundedCornerShape(88.dp))
                        .background(Color(0x40000000))
                        .padding(horizontal = 8.dp, vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_eye),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        formatCount(item.clickCount ?: 0),
                        color = Color.White,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
            }

            Column(Modifier.padding(10.dp)) {
                Text(
                    item.title ?: "",
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    color = Color(0xFF111111)
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A missing avatar falls back to a default image URL, which is passed through
                    // ServerHost.url before loading.
                    val avatarUrl = item.avatar ?: com.GarvoZa.xunhuoapp.api.ServerHost.url("https://cdn.example/avatar/default.png")
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(16.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(6.dp))
                    // With weight fill = false, a long creator name shrinks and is cut off with an
                    // ellipsis instead of pushing the row wider. A short name keeps its natural
                    // width.
                    Text(
                        item.creator ?: "示例公司",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 12.sp,
                        color = Color(0xFF828282),
                        modifier = Modifier.weight(1f, fill = false)
                    )
                }
            }
        }
    }
}

/* ----------------------------- Utils ---------------------------- */

/** 最后可见的是倒数第一张卡片（或其后的页脚）时触底加载；header 占的槽位不算卡片。 */
private fun onVisibleIndex(lastIndex: Int, headerCount: Int, listSize: Int, onReachEnd: () -> Unit) {
    // With headerCount 1 and 20 items, grid index 0 is the header, 1–20 are cards and 21 is the
    // footer. A last index of 20 gives 20 - 1 = 19, which is at least 19, so onReachEnd fires. The
    // footer at 21 also fires it. An empty list never fires.
    if (listSize > 0 && lastIndex - headerCount >= listSize - 1) onReachEnd()
}

@Composable
private fun feedFooter(hasMore: Boolean, totalCount: Int, items: List<ContentItemVO>) {
    // Returns before emitting anything, so the footer item has no height while there are no items.
    if (items.isEmpty()) return
    Text(
        if (hasMore && items.size < totalCount) "加载中…" else "— 已经到底啦 —",
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = Color(0xFF9AA1A9), fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/**
 * Counts of 10000 or more are shown as tens of thousands with one decimal and a W suffix: 12345
 * becomes "1.2W". 9999 stays "9999".
 */
private fun formatCount(n: Long) = if (n >= 10000) "%.1fW".format(n / 10000.0) else "$n"
