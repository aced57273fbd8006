package com.GarvoZa.xunhuoapp.page.home

// Maps a grid index to the key of the item at that index.
public class AnchoredChannelsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items' bounds throws IndexOutOfBoundsException from List.get.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
