/*
 * Key function that ignores its item and always returns null.
 */
package com.miteria.cargo.ui

private object NoItemKey : Function1<Any?, Any?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
