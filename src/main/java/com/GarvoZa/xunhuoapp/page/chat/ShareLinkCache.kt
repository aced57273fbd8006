package com.GarvoZa.xunhuoapp.page.chat

/**
 * 分享流程的缓存
 */
internal object ShareLinkCache {
    /** 最近一次的分享链接 */
    var lastUrl: String? = null
    /** 最近一次分享对应的键 */
    var lastKey: String? = null
}
