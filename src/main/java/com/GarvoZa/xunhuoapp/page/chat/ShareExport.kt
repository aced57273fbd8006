/*
 * Turns a list of chat messages into one or more long PNG images and hands them on by sharing,
 * saving to the gallery, or uploading for a short link. Every route starts in
 * renderShareCardOffscreen, which attaches a hidden ComposeView to the activity's content view,
 * waits for frames, measures it at unbounded height and draws it into bitmaps, slicing when it is
 * too tall. Callers then write those bitmaps either to cache files exposed through FileProvider or
 * to MediaStore, and pass the resulting Uris to share intents. generateShareLink instead uploads
 * the first image and remembers its URL in ShareLinkCache, keyed by the selected messages.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect as AndroidRect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.FileProvider
import androidx.core.view.OneShotPreDrawListener
import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.api.chat.ChatApi
import com.GarvoZa.xunhuoapp.api.util.DirectUploader
import com.GarvoZa.xunhuoapp.ui.theme.AppTheme
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bitmaps taller than this are split into several images, each at most this many pixels high.
 */
private const val SAFE_MAX_BITMAP_HEIGHT = 32_760
/** 等待下一帧渲染完成 */
private suspend fun awaitNextFrame(view: View) = suspendCancellableCoroutine<Unit> { cont ->
    OneShotPreDrawListener.add(view) { cont.resume(Unit) {} }
}

/**
 * Writes to a fixed name in the cache directory, so a later call with the same name overwrites the
 * earlier file; the returned content Uri goes through the app's FileProvider authority.
 */
fun saveBitmapToCache(context: Context, bitmap: Bitmap, name: String = "share_long.png"): Uri {
    val f = File(context.cacheDir, name)
    f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
}

fun saveBitmapsToCache(context: Context, bitmaps: List<Bitmap>, baseName: String = "share_long"): List<Uri> =
    bitmaps.mapIndexed { i, b ->
        val name = if (bitmaps.size == 1) "$baseName.png" else "${baseName}_${i + 1}.png"
        saveBitmapToCache(context, b, name)
    }

fun shareImageUri(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/*"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without the read grant the receiving app could not open the FileProvider Uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "分享长图"))
}

fun shareImageUris(context: Context, uris: List<Uri>) {
    if (uris.isEmpty()) return
    // A single Uri goes through ACTION_SEND with one stream extra rather than a one-element
    // multiple send.
    if (uris.size == 1) return shareImageUri(context, uris.first())
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = "image/*"
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "分享长图"))
}

fun saveBitmapToPictures(context: Context, bitmap: Bitmap, relativePath: String): Uri? {
    // For "Share/a.png" this gives name "a.png" and subdir "Share"; with no slash the whole string
    // is the name and subdir is empty.
    val name = relativePath.substringAfterLast('/')
    val subdir = relativePath.substringBeforeLast('/', "")
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING keeps the entry hidden from other apps until the write below finishes and
            // the flag is cleared.
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures" + if (subdir.isNotEmpty()) "/$subdir" else "")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val resolver = context.contentResolver
    // A failed insert returns null so callers can count the save as failed.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
    resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    }
    return uri
}


/**
 * Rounds outward, so 10.4..99.2 becomes 10..100 and the integer rect covers every partly touched
 * pixel.
 */
fun Rect.toAndroidRect(): AndroidRect {
    val l = floor(left).toInt()
    val t = floor(top).toInt()
    val r = ceil(right).toInt()
    val b = ceil(bottom).toInt()
    return AndroidRect(l, t, r, b)
}

/** 离屏渲染到 Bitmap，自动分段 */
suspend fun renderShareCardOffscreen(
    activity: Activity,
    targetWidthPx: Int,
    items: List<Message>
): List<Bitmap> {
    // Keeps the width at least 1 even when the caller's fallback width comes out zero or negative.
    val widthPx = targetWidthPx.coerceAtLeast(1)
    val parent = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val hostView = ComposeView(activity).apply {
        // The view must be attached for composition and drawing to run, but stays invisible so the
        // user never sees it.
        visibility = View.INVISIBLE
        layoutParams = ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    parent.addView(hostView)
    // Waits for one pre-draw pass before setting content, then for another so the composition has
    // produced its layout before the manual measure.
    awaitNextFrame(parent)
    hostView.setContent {
        AppTheme { ShareCardContentPreview(items) }
    }
    awaitNextFrame(parent)
    // Height is UNSPECIFIED so the card takes its full content height even beyond the screen.
    hostView.measure(
        View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    val totalHeight = hostView.measuredHeight.coerceAtLeast(1)
    hostView.layout(0, 0, widthPx, totalHeight)
    val bitmaps = if (totalHeight <= SAFE_MAX_BITMAP_HEIGHT) {
        val b = Bitmap.createBitmap(widthPx, totalHeight, Bitmap.Config.ARGB_8888)
        hostView.draw(Canvas(b))
        listOf(b)
    } else {
        val chunks = mutableListOf<Bitmap>()
        var top = 0
        // Each slice shifts the canvas up by the rows already drawn; a 70000 px card yields slices
        // of 32760, 32760 and 4480 px.
        while (top < totalHeight) {
            val h = min(SAFE_MAX_BITMAP_HEIGHT, totalHeight - top)
            val b = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(b)
            canvas.translate(0f, -top.toFloat())
            hostView.draw(canvas)
            chunks.add(b)
            top += h
        }
        chunks
    }
    // Disposal errors are swallowed so the view is still removed from the parent.
    runCatching { hostView.disposeComposition() }
    parent.removeView(hostView)
    return bitmaps
}

/**
 * The key holds each message's id and text, in order. Ids restart in each conversation, so the
 * text tells two selections with the same ids apart.
 */
private fun buildSelectionKey(items: List<Message>): String =
    buildString { for (m in items) append(m.id).append('#').append(m.text).append('|') }

// 辅助：把单张 Bitmap 保存到缓存并返回 Uri
private fun bitmapToTempUri(context: Context, bmp: Bitmap): Uri {
    // A timestamped name keeps each upload source in its own file instead of reusing
    // share_long.png.
    return saveBitmapToCache(
        context,
        bmp,
        name = "share_tmp_${System.currentTimeMillis()}.png"
    )
}

suspend fun generateShareLink(
    activity: Activity,
    context: Context,
    targetWidthPx: Int,
    items: List<Message>
): String {
    val key = buildSelectionKey(items)
    val cachedKey = ShareLinkCache.lastKey
    val cachedUrl = ShareLinkCache.lastUrl
    // Returns the remembered URL when the same messages are shared again, skipping rendering and
    // upload.
    if (cachedKey == key && !cachedUrl.isNullOrBlank()) return cachedUrl
    val bitmaps = renderShareCardOffscreen(activity, targetWidthPx, items)
    if (bitmaps.isEmpty()) throw RuntimeException("渲染失败：没有生成图片。")
    // 调用直传
    val firstUri: Uri = bitmapToTempUri(context, bitmaps.first())
    // Only the first slice is uploaded; any further slices of a very long card are not part of the
    // link.
    val imgUrl: String = DirectUploader.upload(context, firstUri)
    val api = ApiClient.retrofit.create(ChatApi::class.java)
    val resp = api.shortLinkShare(imgUrl)
    val shareKey = resp.data ?: throw RuntimeException("短链创建失败")
    Log.d("短链key=", shareKey)
    val url = com.GarvoZa.xunhuoapp.api.ServerHost.url("https://app.share-host.example:9997/share.html?imgUrl=${Uri.encode(shareKey)}")
    // The cache is written only after the short link succeeds, so a failed attempt is retried in
    // full next time.
    ShareLinkCache.lastKey = key
    ShareLinkCache.lastUrl = url
    return url
}

fun shareImageUrisToWeChatFriend(ctx: Context, uris: List<Uri>) {
    if (uris.isEmpty()) return
    val isMulti = uris.size > 1
    val action = if (isMulti) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
    fun baseIntent(newTask: Boolean = true): Intent = Intent(action).apply {
        type = "image/*"
        if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (isMulti) putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        else putExtra(Intent.EXTRA_STREAM, uris.first())
    }
    // First tries the explicit share activity, then the package alone, and finally the system
    // chooser.
    val byComponent = baseIntent().apply { component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI") }
    try { ctx.startActivity(byComponent); return } catch (e: ActivityNotFoundException) { }
    try {
        val byPackage = baseIntent().apply { setPackage("com.tencent.mm") }
        ctx.startActivity(byPackage); return
    } catch (e: Throwable) { }
    val chooser = Intent.createChooser(baseIntent(newTask = false), "分享至")
    ctx.startActivity(chooser)
    Toast.makeText(ctx, "未检测到微信，已使用系统分享", Toast.LENGTH_SHORT).show()
}

/** 长图宽度取预览卡片的宽度；卡片尚未布局时按窗口宽度减 28dp。渲染失败时提示并返回 null。 */
private suspend fun renderLongImage(activity: Activity, items: List<Message>, ctx: Context, cardRect: MutableState<AndroidRect?>): List<Bitmap>? {
    // Prefers the on-screen card width so the image matches the preview; a zero or missing width
    // falls back to the window width less 28dp.
    val width = cardRect.value?.width()?.takeIf { it > 0 } ?: (activity.window.decorView.width - dp2px(activity, 28f))
    // Rendering errors become a toast and null; an empty result also becomes null so callers just
    // return.
    return runCatching { renderShareCardOffscreen(activity, width, items) }
        .onFailure { Toast.makeText(ctx, "生成长图失败：${it.message ?: ""}", Toast.LENGTH_SHORT).show() }
        .getOrNull()?.takeIf { it.isNotEmpty() }
}

/** 长图分享给微信好友（无微信时走系统分享） */
suspend fun shareToWeChat(activity: Activity, items: List<Message>, ctx: Context, cardRect: MutableState<AndroidRect?>) {
    val bitmaps = renderLongImage(activity, items, ctx, cardRect) ?: return
    // Slices are written under fixed cache names and shared together in order.
    shareImageUrisToWeChatFriend(ctx, saveBitmapsToCache(ctx, bitmaps))
}

/** 长图保存到相册（Pictures/Share），成功后显示“已保存到相册” */
suspend fun saveImage(activity: Activity, items: List<Message>, ctx: Context, cardRect: MutableState<AndroidRect?>, showSavedTip: MutableState<Boolean>) {
    val bitmaps = renderLongImage(activity, items, ctx, cardRect) ?: return
    // One timestamp for the whole batch keeps the slice names of a single save grouped and
    // numbered from 1.
    val stamp = System.currentTimeMillis()
    // Before Android 10 the insert needs a storage permission that the app does not hold; it
    // throws, and that counts as a failed save.
    val saved = bitmaps.mapIndexed { i, b -> runCatching { saveBitmapToPictures(ctx, b, "Share/share_long_${stamp}_${i + 1}.png") }.getOrNull() }
    // The tip shows only when every slice was saved; one failure gives the failure toast, even
    // though earlier slices stay in the gallery.
    if (saved.all { it != null }) showSavedTip.value = true
    else Toast.makeText(ctx, "保存失败", Toast.LENGTH_SHORT).show()
}

/** 长图通过系统分享面板分享 */
suspend fun shareMore(activity: Activity, items: List<Message>, ctx: Context, cardRect: MutableState<AndroidRect?>) {
    val bitmaps = renderLongImage(activity, items, ctx, cardRect) ?: return
    // Uses the generic chooser path, which sends one image or several depending on how many slices
    // were rendered.
    shareImageUris(ctx, saveBitmapsToCache(ctx, bitmaps))
}
