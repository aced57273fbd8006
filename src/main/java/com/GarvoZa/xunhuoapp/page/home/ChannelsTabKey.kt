package com.GarvoZa.xunhuoapp.page.home

// Maps a list index to the key of the item at that index.
public class ChannelsTabKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key lambda receives the item itself; out-of-range i throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
