/*
 * Loading, Success with data, or Error; Nothing-typed cases fit any covariant T.
 */
package com.miteria.cargo.data

sealed class LoadableState<out T> {
    object Loading : LoadableState<Nothing>()
    data class Success<T>(val data: T) : LoadableState<T>()
    data class Error(val exception: Throwable) : LoadableState<Nothing>()
}
