package com.GarvoZa.xunhuoapp.page.home

import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

/** Requests the next page once the given index is within three items of the end of a non-empty list. */
internal class NearEndChecker(
  private val items: List<GreenItemVO>,
  private val onReachEnd: () -> Unit,
) {
  fun check(index: Int) {
    // With 10 items, indexes 7 through 9 trigger; an empty list never does.
    if (index >= items.size - 3 && items.isNotEmpty()) onReachEnd()
  }
}
