/*
 * Reads the "url" route argument from the back stack entry, URL-decodes it as UTF-8 and passes the
 * result with the controller to UpdateGateScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.UpdateGateScreen
import java.net.URLDecoder

// 强制版本更新路由页：路由参数 "url" 为 URL 编码后的地址，缺省时为空串
@Composable fun UpdateGateRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val encodedUrl = backStackEntry.arguments?.getString("url") ?: ""
    // Decoding reverses the encoding used when building the route: "a%2Fb" becomes "a/b", "+"
    // becomes a space, and a malformed "%" sequence throws IllegalArgumentException.
    val url = URLDecoder.decode(encodedUrl, "UTF-8")

    UpdateGateScreen(
        navController,
        url
    )
}
