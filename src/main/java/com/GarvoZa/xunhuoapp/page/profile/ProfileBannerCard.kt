/*
 * Shows a profile banner's picture through Coil, cropped to fill all the space the enclosing
 * column gives it.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.api.home.BannerVO

@Composable
fun ColumnScope.ProfileBannerCard(banner: BannerVO) {
    // A null, empty or whitespace-only picUrl renders nothing, so no image request starts.
    if (!banner.picUrl.isNullOrBlank()) {
        AsyncImage(
            model = banner.picUrl,
            contentDescription = "profile_banner",
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
