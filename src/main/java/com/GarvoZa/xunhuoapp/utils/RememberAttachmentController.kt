/*
 * Manages a capped list of image attachments for a Compose screen. Images come from the
 * multi-select picker or the camera (after a permission request), are uploaded and then checked,
 * and are shown in a thumbnail row. rememberAttachmentController owns one shared SnapshotStateList
 * and wires the activity-result launchers to the private helpers, which all read and write that
 * list. Each picked or captured Uri first appears as an uploading placeholder. When the whole
 * batch passes, each placeholder is replaced by a copy carrying its URL; if any one image fails,
 * the whole batch is removed. AttachmentPreviewBar only reads the list through the returned
 * controller.
 */
package com.GarvoZa.xunhuoapp.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.rememberAsyncImagePainter
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.chat.ChatRepository
import com.GarvoZa.xunhuoapp.api.util.DirectUploader
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberAttachmentController(
    maxPics: Int = 9,
    presignMinutes: Int = 15,
): AttachmentController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Single list shared by every launcher callback and the returned controller; remember keeps it
    // across recompositions, so items outlive the picker and camera activities.
    val attachments = remember { mutableStateListOf<AttachmentItem>() }
    val repository = remember { ChatRepository() }

    // 相册：支持多选
    val pickMultipleMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // The picker may return more Uris than there are slots left; uploadAndCheckBatch trims
            // them.
            uploadAndCheckBatch(maxPics, attachments, scope, context, presignMinutes, repository, uris)
        }
    }

    // 相机：单张
    val cameraTempUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success: Boolean ->
        val uri = cameraTempUri.value
        // Cleared before the result is used, so a later capture can't pick up this Uri; when
        // success is false nothing is added.
        cameraTempUri.value = null
        if (success && uri != null) {
            uploadAndCheckSingle(maxPics, attachments, scope, context, presignMinutes, repository, uri)
        }
    }

    // Only reached when launchCamera finds the permission missing; on grant it runs the same
    // temp-Uri-then-capture steps, and on denial it does nothing.
    val requestCameraPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (granted) {
            val uri = prepareTempImageUri(context)
            cameraTempUri.value = uri
            takePicture.launch(uri)
        }
    }

    // Remembered without keys, so the controller and its lambdas are created once and keep the
    // maxPics, context and launchers from the first composition.
    return remember {
        // urlsCsv skips items whose url is null or blank, which includes ones still uploading; for
        // urls a, (uploading), b it yields "a,b".
        AttachmentController(
            attachments = attachments,
            maxPics = maxPics,
            onPickImages = { launchAlbum(maxPics, attachments, pickMultipleMedia) },
            onTakePhoto = { launchCamera(attachments, maxPics, context, takePicture, requestCameraPerm, cameraTempUri) },
            remove = { attachments.remove(it) },
            clear = { attachments.clear() },
            urlsCsv = {
                attachments.mapNotNull { it.url?.takeIf { s -> s.isNotBlank() } }
                    .joinToString(",")
            }
        )
    }
}

@Composable
fun AttachmentPreviewBar(
    controller: AttachmentController
) {
    // An empty list draws nothing, not even the add tile, so the first images must come through
    // the controller's own actions.
    if (controller.attachments.isEmpty()) return

    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // localUri is the item key; LazyRow needs unique keys, which the duplicate check in
        // uploadAndCheckBatch keeps true.
        items(controller.attachments, key = { it.localUri }) { item ->
            Box(Modifier.size(84.dp).clip(RoundedCornerShape(8.dp)), contentAlignment = Alignment.TopStart) {
                // 优先展示已上传的 url，没有则展示本地
                Image(
                    painter = rememberAsyncImagePainter(model = item.url ?: item.localUri),
                    contentDescription = "thumb",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // An item can be removed while still uploading; uploadAndCheckBatch then finds no
                // index for its placeholder and drops that result.
                CornerDeleteBadge(
                    modifier = Modifier.align(Alignment.TopEnd).padding(0.dp),
                    onClick = { controller.remove(item) }
                )
                if (item.uploading) {
                    Box(
                        modifier = Modifier.matchParentSize().background(Color(0x66000000)),
                        contentAlignment = Alignment.Center
                    ) { Text("上传中", color = Color.White, fontSize = 12.sp) }
                }
            }
        }
        // 末尾加号
        if (controller.attachments.size < controller.maxPics) {
            item(key = "add-more") {
                // The add tile only opens the album picker, not the camera, and is hidden once
                // size reaches maxPics, e.g. at 9 of 9.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF5F7F9))
                        .clickable { controller.onPickImages() },
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_add_img),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    }
}

@Composable
internal fun CornerDeleteBadge(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Only the bottom-start corner is rounded, so the badge sits flush in the thumbnail's
    // top-right corner.
    Box(
        modifier = modifier
            .width(24.dp)
            .height(20.dp)
            .clip(RoundedCornerShape(topEnd = 0.dp, bottomStart = 8.dp, bottomEnd = 0.dp, topStart = 0.dp))
            .background(Color(0x99000000)) // 半透明黑
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text("✕", color = Color.White, fontSize = 12.sp, lineHeight = 20.sp)
    }
}

/* ===================== 内部实现 ===================== */

private fun uploadAndCheckBatch(
    maxPics: Int,
    attachments: SnapshotStateList<AttachmentItem>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    presignMinutes: Int,
    repository: ChatRepository,
    chosen: List<Uri>
) {
    if (chosen.isEmpty()) return
    // Slots left decide how many chosen Uris are kept, in pick order. With maxPics 9, 7 attached
    // and 4 chosen, remain is 2 and the last two are ignored. A negative remain is clamped to 0 so
    // take() never gets a negative count.
    val remain = maxPics - attachments.size
    val toUpload = chosen.take(remain.coerceAtLeast(0))
    if (toUpload.isEmpty()) return

    scope.launch {
        /** 单图/批量上传失败，带回调用项下标与原因（批量时用于提示「第 N 张」），本地类避免影响其它页 */
        class BatchFail(val index: Int, val reason: String) : RuntimeException(reason)

        // 与已有相同：禁止再次上传
        val existedUris = attachments.map { it.localUri.toString() }.toSet()
        // Any Uri already in the list, or repeated within this pick, stops the whole batch before
        // placeholders are added, with a toast naming its 1-based position in toUpload.
        val seen = mutableSetOf<String>()
        toUpload.forEachIndexed { idx, u ->
            val s = u.toString()
            if (s in existedUris) {
                Toast.makeText(context, "第 ${idx + 1} 张图片已存在，请不要重复上传", Toast.LENGTH_SHORT).show()
                return@launch
            }
            if (!seen.add(s)) {
                Toast.makeText(context, "第 ${idx + 1} 张图片与本次选择重复，请不要选择相同图片", Toast.LENGTH_SHORT).show()
                return@launch
            }
        }

        // 先占位，便于界面展示上传中
        val placeholders = toUpload.map { AttachmentItem(localUri = it, url = null, uploading = true) }
        // Placeholders are added before any network work, so thumbnails show the uploading overlay
        // from local Uris.
        attachments.addAll(placeholders)

        // 并发：直传 → 审核（收集结果，不操作列表）
        try {
            val passUrls = withContext(Dispatchers.IO) {
                // coroutineScope makes the first failure cancel the sibling uploads and rethrow
                // here; awaitAll returns pairs in placeholder order only when every image passed.
                coroutineScope {
                    placeholders.mapIndexed { idx, ph ->
                        async {
                            val url = DirectUploader.upload(context, ph.localUri, presignMinutes)
                            // getOrThrow turns a failed check into an exception for the generic
                            // catch; a non-null reason means the image was rejected and becomes
                            // BatchFail with its index.
                            val reason = repository.checkImage(url).getOrThrow()
                            if (reason != null) {
                                throw BatchFail(idx, reason)
                            }
                            idx to url
                        }
                    }.awaitAll()
                }
            }
            // 列表只能在主线程改，withContext 结束后回到主线程再更新
            passUrls.forEach { (idx, url) ->
                val i = attachments.indexOf(placeholders[idx])
                // url stores the file's public URL returned by DirectUploader, and urlsCsv joins
                // these URLs.
                if (i >= 0) attachments[i] = placeholders[idx].copy(url = url, uploading = false)
            }
        } catch (e: BatchFail) {
            // Every placeholder of the batch goes, including ones whose upload already succeeded;
            // the toast shows the rejected image's 1-based number and its reason.
            attachments.removeAll(placeholders)
            Toast.makeText(
                context,
                "第 ${e.index + 1} 张图片：${e.reason}",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: CancellationException) {
            // On cancellation the placeholders are removed without a toast.
            attachments.removeAll(placeholders)
        } catch (e: Throwable) {
            // 整批全部移除、统一提示，不写「1 张不合规，其他已加入」
            attachments.removeAll(placeholders)
            Toast.makeText(context, "图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }
}

private fun uploadAndCheckSingle(
    maxPics: Int,
    attachments: SnapshotStateList<AttachmentItem>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    presignMinutes: Int,
    repository: ChatRepository,
    uri: Uri
) {
    // Camera shots go through the batch path as a one-item list, so the slot limit and duplicate
    // checks apply and a rejection reads as image 1.
    uploadAndCheckBatch(maxPics, attachments, scope, context, presignMinutes, repository, listOf(uri))
}

/** 打开相册（支持多选） */
private fun launchAlbum(
    maxPics: Int,
    attachments: SnapshotStateList<AttachmentItem>,
    launcher: ManagedActivityResultLauncher<String, List<Uri>>
) {
    val remain = maxPics - attachments.size
    // GetMultipleContents sets no count limit; the cap is applied after picking, in
    // uploadAndCheckBatch.
    if (remain > 0) launcher.launch("image/*")
}

/** 打开相机（带权限，拍单张） */
private fun launchCamera(
    attachments: SnapshotStateList<AttachmentItem>,
    maxPics: Int,
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    requestCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    cameraTempUri: MutableState<Uri?>
) {
    // With a full list neither the permission nor the camera is requested.
    if (attachments.size >= maxPics) return
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    if (granted) {
        // The temp Uri is stored before launching because the TakePicture result only reports
        // success, not where the image went.
        val tmpUri = prepareTempImageUri(context)
        cameraTempUri.value = tmpUri
        takePictureLauncher.launch(tmpUri)
    } else {
        requestCameraPermission.launch(Manifest.permission.CAMERA)
    }
}

/** 准备相机拍照的临时 Uri（FileProvider） */
private fun prepareTempImageUri(context: Context): Uri {
    // External cache is preferred; internal cache is used when externalCacheDir is null.
    val dir = context.externalCacheDir ?: context.cacheDir
    // The file isn't created here; the camera app writes into it through the Uri. The millisecond
    // timestamp gives each capture its own name.
    val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
    // FileProvider only grants a Uri when this authority matches a provider declared for the app
    // and the directory is among its configured paths.
    return FileProvider.getUriForFile(
        context,
        "com.GarvoZa.xunhuoapp.fileprovider",
        file
    )
}
