/*
 * Builds a contentType lookup that reads items[idx] but always returns null, so every item shares
 * one content type.
 */
package com.GarvoZa.xunhuoapp.page.home

// 默认 contentType：取出该项后不区分类型
internal fun secondSidebarContentType(
    items: List<*>,
): (Int) -> Any? =
    object : (Int) -> Any? {
        override fun invoke(idx: Int): Any? {
            items[idx]
            return null
        }
    }
