/*
 * A key lambda that ignores its argument and always returns null.
 */
package com.miteria.cargo.ui

internal object SubscriptionDetailNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
