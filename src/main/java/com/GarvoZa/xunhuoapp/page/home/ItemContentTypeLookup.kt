/*
 * Maps a numeric list index to that item's content type.
 */
package com.GarvoZa.xunhuoapp.page.home

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
