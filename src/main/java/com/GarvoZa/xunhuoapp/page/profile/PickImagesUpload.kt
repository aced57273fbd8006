/*
 * Uploads the picked images on the IO dispatcher, adds the results to attachments with a cap of
 * four, and shows a toast on any failure.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickImagesUpload(
    uploading: MutableState<Boolean>,
    chosen: List<Uri>,
    context: Context,
    attachments: MutableState<List<String>>,
    showToast: (Context, String) -> Unit
) {
    uploading.value = true
    try {
        val uploaded = withContext(Dispatchers.IO) {
            uploadAllChosen(chosen, context)
        }
        val merged = attachments.value + uploaded
        // Existing items keep priority: three kept plus two new uploads leaves the three old items
        // and the first new one.
        attachments.value = merged.take(4)
    } catch (e: Throwable) {
        showToast(context, "图片上传失败，请重试")
    } finally {
        uploading.value = false
    }
}
