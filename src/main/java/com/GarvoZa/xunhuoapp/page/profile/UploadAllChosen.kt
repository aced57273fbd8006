/*
 * Uploads all chosen Uris at the same time in the caller's scope and returns the results in input
 * order; an empty list gives an empty result.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.uploadAllChosen(
    chosen: List<Uri>,
    context: Context
): List<String> {
    return chosen.map { uri ->
        async { uploadChosenImage(context, uri) }
    }.awaitAll()
}
