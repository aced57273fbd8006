package com.miteria.cargo.ui

// Default selector for lazy items: always yields no value.
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every input maps to null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
