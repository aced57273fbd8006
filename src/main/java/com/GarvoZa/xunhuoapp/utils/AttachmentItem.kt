/*
 * One attachment: a local URI, an optional remote url, and an uploading flag that defaults to
 * true.
 */
package com.GarvoZa.xunhuoapp.utils

import android.net.Uri

data class AttachmentItem(
    val localUri: Uri,          // 本地预览
    val url: String? = null,    // 上传完成后的远程链接
    val uploading: Boolean = true
)
