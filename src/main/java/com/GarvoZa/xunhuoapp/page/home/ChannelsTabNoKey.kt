package com.GarvoZa.xunhuoapp.page.home

// Default key/content type for tab items: none.
public object ChannelsTabNoKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and yields null for every tab item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
