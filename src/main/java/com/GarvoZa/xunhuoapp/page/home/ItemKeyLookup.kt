/*
 * Maps a numeric list index to the key of that item.
 */
package com.GarvoZa.xunhuoapp.page.home

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<*>) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
