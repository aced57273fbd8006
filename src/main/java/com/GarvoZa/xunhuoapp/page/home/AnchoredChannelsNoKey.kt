package com.GarvoZa.xunhuoapp.page.home

// Default key/content type for grid items: none.
object AnchoredChannelsNoKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every item gets null, whatever its value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
