package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.pager.PagerState

import com.GarvoZa.xunhuoapp.api.home.BannerVO

import kotlinx.coroutines.delay

// Advances the pager every 5 seconds, wrapping back to the first banner.
internal suspend fun bannerAutoScroll(pagerState: PagerState, banners: List<BannerVO>) {
    delay(5000L)
    while (true) {
        // banners must be non-empty, since % 0 throws ArithmeticException. With 3 banners, page 2
        // goes to 0.
        val next = (pagerState.currentPage + 1) % banners.size
        pagerState.animateScrollToPage(next)
        delay(5000L)
    }
}
