package com.GarvoZa.xunhuoapp.page.home

import com.GarvoZa.xunhuoapp.api.home.GreenItemVO

/** Content type for an index: looks up the item, but every item shares the same (null) type. */
internal class IndexedItemContentType(
  private val items: List<GreenItemVO>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // This lookup throws for an index outside items, same as the key.
    items[index]
    return null
  }
}
