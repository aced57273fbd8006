package com.miteria.cargo.ui

// Key lookup used when no key is supplied: every item gets a null key.
private data object NoItemKey: (Any?) -> Any? {
    /**
     * Ignores its argument, so this single object serves every item type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
