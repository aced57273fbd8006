package com.GarvoZa.xunhuoapp.page.home

// Maps a grid index to the content type of the item at that index.
public class AnchoredChannelsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be in range; contentType receives the item, not the index.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
