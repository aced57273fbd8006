/*
 * Key function that returns null for whatever item it receives.
 */
package com.GarvoZa.xunhuoapp.page.home

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
