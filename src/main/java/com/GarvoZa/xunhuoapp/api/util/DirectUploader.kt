package com.GarvoZa.xunhuoapp.api.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.UUID

/**
 * Uploads a local file straight to storage: asks for a presigned URL, PUTs the bytes there and
 * returns the file's public URL.
 */
object DirectUploader {

    /** The presigned URL carries its own signature, so it goes out without the app's auth headers. */
    private val plainClient by lazy { OkHttpClient() }

    suspend fun upload(context: Context, uri: Uri, presignMinutes: Int = 15): String = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() } ?: "bin"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("无法读取文件：$uri")

        val presign = ApiClient.fileApi.presignedUrl("${UUID.randomUUID()}.$ext", presignMinutes)
        val target = presign.data
        if (presign.code != 0 || target == null) throw IOException(presign.msg ?: "获取上传地址失败")

        val put = Request.Builder()
            .url(target.uploadUrl)
            .put(bytes.toRequestBody(mime.toMediaTypeOrNull()))
            .build()
        plainClient.newCall(put).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("上传失败：HTTP ${resp.code}")
        }
        target.url
    }
}
