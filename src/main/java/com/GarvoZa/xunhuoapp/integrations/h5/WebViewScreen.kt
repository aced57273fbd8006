/*
 * Shows an H5 page in a WebView inside Compose and wires a JavaScript bridge back into this
 * composable's state. The WebView is created once by the AndroidView factory and stored in
 * `webView`, which lets the back handler and the gallery callback reach it. Gallery requests from
 * the page run this path: the page calls the bridge, the bridge stores the page's cap in
 * `galleryMax` and launches the system picker, then the chosen images are uploaded and the page is
 * called back. The view is destroyed when the AndroidView releases it.
 */
package com.GarvoZa.xunhuoapp.integrations.h5

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.util.DirectUploader
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * App 内 H5 页：加载带 token 的地址，并以 JS 对象 PermissionsBridge 提供权限状态、拨号、
 * 选图（上传后回调 window.onGalleryResult(地址数组)）与打开货源详情。返回键先在网页内后退。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(nav: NavController, url: String, authVm: AuthViewModel, chatVm: ChatViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Cap on how many picked images are uploaded; the bridge overwrites it just before each picker
    // launch, and a null max from the page resets it to 9.
    var galleryMax by remember { mutableIntStateOf(9) }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { chosen ->
        if (chosen.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            // The picker itself has no limit, so the cap is applied here: with 12 images chosen
            // and max 3, only the first 3 are uploaded. Uploads run in chosen order, and failures
            // are dropped, so the array can be shorter than the selection or even empty.
            val urls = chosen.take(galleryMax).mapNotNull { runCatching { DirectUploader.upload(context, it) }.getOrNull() }
            // JSONArray's string form is a JS array literal of the URLs. The `&&` guard means a
            // page without onGalleryResult gets no script error.
            webView?.evaluateJavascript("window.onGalleryResult && window.onGalleryResult(${JSONArray(urls)})", null)
        }
    }
    BackHandler {
        val view = webView
        // Consumes every back press: in-page history is unwound first, and the nav stack is popped
        // only when the WebView cannot go back.
        if (view != null && view.canGoBack()) view.goBack() else nav.safePopBackStack()
    }

    AndroidView(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // A plain WebViewClient makes link navigation load inside this WebView rather than
                // being handed to an external browser.
                webViewClient = WebViewClient()
                // Bridge calls arrive on a WebView thread; the picker and navigation run on the main one.
                addJavascriptInterface(
                    PermissionsBridge(
                        ctx,
                        onOpenGallery = { max -> post { galleryMax = max ?: 9; galleryLauncher.launch("image/*") } },
                        onNavigateToGoodsDetail = { id -> post { nav.navigate("goods_detail/$id") } }
                    ),
                    "PermissionsBridge"
                )
                // Tokens are read once, when the view is created, so tokens refreshed later do not
                // reach this load.
                loadUrl(h5PageUrl(url, AuthTokenProvider.accessToken, AuthTokenProvider.refreshToken))
                webView = this
            }
        },
        onRelease = { it.destroy() }
    )
}
