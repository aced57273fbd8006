package com.GarvoZa.xunhuoapp.page.home

// Maps a list index to the content type of the item at that index.
public class ChannelsTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up items[i] on each call, so i must be in range.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
