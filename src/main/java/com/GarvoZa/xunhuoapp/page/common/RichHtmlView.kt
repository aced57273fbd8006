/*
 * Renders an HTML fragment in an embedded WebView that sizes itself to its content, so it can sit
 * inside a scrolling Compose layout. The fragment is wrapped with a stylesheet and loaded once for
 * each distinct wrapped string. A WebViewClient re-measures the page after loading and resource
 * events, and writes the pixel height into Compose state that drives the height modifier. Clicked
 * links go to onLinkClick or to an ACTION_VIEW intent rather than navigating inside the view, and
 * the WebView is destroyed on dispose.
 */
package com.GarvoZa.xunhuoapp.page.common

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun RichHtmlView(
    html: String?,
    modifier: Modifier = Modifier,
    baseUrl: String? = null,
    textColor: Color = Color(0xFF333333),
    backgroundColor: Color = Color.Transparent,
    onLinkClick: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Starts at 1 rather than 0, so the first layout has a nonzero height before the page is
    // measured.
    var contentHeightPx by remember { mutableIntStateOf(1) }

    // 按 WebView 实际内容高度更新，只在高度变化时写入
    fun updateHeight(view: WebView) {
        // contentHeight is in CSS pixels, and multiplying by scale gives view pixels; for example
        // 500 at scale 2.0 becomes 1000. A result of 0 is ignored, because contentHeight can read
        // 0 before layout.
        val realHeight = (view.contentHeight * view.scale).toInt()
        if (realHeight > 0 && realHeight != contentHeightPx) {
            contentHeightPx = realHeight
        }
    }

    // A null html yields an empty body, and the wrapped string is rebuilt only when html or
    // textColor changes.
    val wrappedHtml = remember(html, textColor) {
        wrapHtml(html.orEmpty(), textColor)
    }

    // Created once, so backgroundColor and the settings are applied only here and later changes to
    // backgroundColor are not picked up.
    val webView = remember {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(backgroundColor.toArgb())

            settings.apply {
                javaScriptEnabled = false
                domStorageEnabled = false
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                loadsImagesAutomatically = true
                blockNetworkImage = false
            }

            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER

            // 拦截滑动事件，不让 WebView 自己滚动
            setOnTouchListener { _, event ->
                event.action == android.view.MotionEvent.ACTION_MOVE
            }
        }
    }

    // The client is installed once, so it keeps the onLinkClick and context from the first
    // composition.
    LaunchedEffect(Unit) {
        webView.webViewClient = object : WebViewClient() {
            // Height is sampled immediately and again at 120, 350 and 700 ms, because images and
            // reflow can keep changing the content height after the page reports finished.
            override fun onPageFinished(view: WebView, url: String?) {
                view.post { updateHeight(view) }
                view.postDelayed({ updateHeight(view) }, 120)
                view.postDelayed({ updateHeight(view) }, 350)
                view.postDelayed({ updateHeight(view) }, 700)
            }

            // Each loaded resource, such as an image, schedules another measurement.
            override fun onLoadResource(view: WebView, url: String) {
                view.postDelayed(
                    { updateHeight(view) },
                    120
                )
            }

            // Returns true on every path, so the WebView never replaces the rendered HTML with the
            // link target.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val target = request.url.toString()
                if (onLinkClick != null) {
                    onLinkClick(target)
                    return true
                }
                // If the launch fails, for example when no activity handles the URL, the exception
                // is swallowed and the click does nothing.
                return try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    true
                } catch (_: Exception) {
                    true
                }
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            try {
                webView.stopLoading()
                // A plain client is swapped in before the blank load and destroy, so late
                // callbacks no longer post height updates.
                webView.webViewClient = WebViewClient()
                webView.loadUrl("about:blank")
                webView.removeAllViews()
                webView.destroy()
            } catch (_: Exception) {
            }
        }
    }

    // 高度至少为 1dp
    val heightDp: Dp = with(density) {
        // At density 2.5, 1000 px becomes 400 dp.
        contentHeightPx.toDp().coerceAtLeast(1.dp)
    }

    AndroidView(
        factory = { webView },
        modifier = modifier
            .height(heightDp),
        update = { view ->
            // 以 tag 记录已加载的 HTML，内容未变时只刷新高度
            val tagHtml = view.getTag(0x10000001) as? String
            if (tagHtml != wrappedHtml) {
                // The tag stores the wrapped string, so a recomposition with the same content
                // skips reloading, which would reset the page and its measured height.
                view.setTag(0x10000001, wrappedHtml)
                view.loadDataWithBaseURL(
                    baseUrl,
                    wrappedHtml,
                    "text/html",
                    "utf-8",
                    null
                )
            } else {
                // When the content is unchanged, the view is only re-measured after the current
                // layout pass.
                view.post {
                    updateHeight(view)
                }
            }
        }
    )
}

private fun wrapHtml(raw: String, textColor: Color): String {
    // The alpha channel is masked off, so 0xFF333333 becomes "#333333" and any transparency in
    // textColor is dropped.
    val colorHex = String.format("#%06X", 0xFFFFFF and textColor.toArgb())
    // raw is inserted into the body without escaping. The styles cap media and tables at full
    // width so wide content does not force horizontal scrolling.
    return """
<!doctype html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no"/>
<style>
html,body{padding:0;margin:0;color:${colorHex};font-size:14px;line-height:1.6;word-break:break-word;overflow-wrap:anywhere;}
img{max-width:100% !important;height:auto !important;display:block;}
video{max-width:100% !important;height:auto !important;display:block;}
iframe{max-width:100% !important;}
table{max-width:100% !important;border-collapse:collapse;}
pre{white-space:pre-wrap;word-break:break-word;}
a{color:#3FC5BE;text-decoration:none;}
</style>
</head>
<body>
${raw}
</body>
</html>
""".trimIndent()
}
