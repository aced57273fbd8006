/*
 * Uploads a single image Uri through DirectUploader and returns its string result.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.net.Uri

import com.GarvoZa.xunhuoapp.api.util.DirectUploader

internal suspend fun uploadChosenImage(context: Context, uri: Uri): String {
    return DirectUploader.upload(context, uri, 15)
}
