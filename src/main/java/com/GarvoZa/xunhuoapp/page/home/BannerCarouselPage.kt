/*
 * Draws one carousel page: the banner at page index i fills the page as a cropped image, and a tap
 * hands its url to onClickBanner.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import com.GarvoZa.xunhuoapp.api.home.BannerVO

internal class BannerCarouselPage(
    private val banners: List<BannerVO>,
    private val onClickBanner: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: PagerScope, i: Int) {
        val banner = banners[i]
        // A null url makes the tap do nothing, as let runs only on a non-null value.
        AsyncImage(
            model = banner.picUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clickable { banner.url?.let(onClickBanner) },
            contentScale = ContentScale.Crop,
        )
    }
}
