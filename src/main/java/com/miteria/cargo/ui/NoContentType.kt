/*
 * Content-type lambda that ignores its argument and always returns null.
 */
package com.miteria.cargo.ui

internal val NoContentType: (Any?) -> Nothing? = { null }
