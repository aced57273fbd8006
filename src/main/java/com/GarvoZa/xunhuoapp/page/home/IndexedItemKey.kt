package com.GarvoZa.xunhuoapp.page.home

import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

/** Maps a list index to the item key computed from the index and the item at that position. */
internal class IndexedItemKey(
  private val key: (index: Int, item: GreenItemVO) -> Any,
  private val items: List<GreenItemVO>,
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException when index falls outside items, so key only sees real
   * positions.
   */
  override fun invoke(index: Int) = key(index, items[index])
}
