/*
 * Entry Application whose Tinker loader starts first, then delegates lifecycle calls to
 * XkApplicationLike.
 */
package com.GarvoZa.xunhuoapp.start

import com.tencent.tinker.loader.app.TinkerApplication

class XkTinkerApplication : TinkerApplication(
    15,
    "com.GarvoZa.xunhuoapp.start.XkApplicationLike",
    "com.tencent.tinker.loader.TinkerLoader",
    false
)
