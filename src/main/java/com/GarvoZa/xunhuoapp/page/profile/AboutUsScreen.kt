/*
 * Builds the About screen as a LazyColumn with a single item. That item's height equals the
 * visible list area, so SpaceBetween places the logo and version at the top, an info card in the
 * middle and the footer text at the bottom. The two legal links navigate to an in-app "web" route,
 * passing an encoded title and url. The website link leaves the app through openUrl, which uses an
 * Android context read from LocalContext. The item content is a lambda that is remembered and
 * passed to LazyColumn as its content.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.GarvoZa.xunhuoapp.BuildConfig
import com.GarvoZa.xunhuoapp.R

@Composable
fun AboutUsScreen(nav: NavController) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
    ) {
        // Subtracts the status bar inset and 24.dp from maxHeight. The 24.dp matches the 12.dp top
        // and 12.dp bottom padding that the LazyColumn applies below, so the single item exactly
        // fills the visible area. For example, a height of 800.dp with a 24.dp status bar gives
        // 752.dp.
        val scrollableRange = maxHeight - WindowInsets.statusBars.asPaddingValues().calculateTopPadding() - 24.dp

        // Read here in composable scope because the click handlers below run outside composition
        // and cannot read LocalContext themselves.
        val ctx = LocalContext.current

        // Remembered so the same content lambda is reused across recompositions until one of its
        // keys changes. The keys include the height, the NavController and the context, which are
        // the outer values the lambda reads.
        val body: LazyListScope.() -> Unit = remember(scrollableRange, nav, this, ctx) {
            {
                item {
                    // A fixed height is what lets SpaceBetween push the footer to the bottom of
                    // the screen instead of stacking it directly under the card.
                    Column(
                        modifier = Modifier
                            .height(scrollableRange),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(top = 30.dp)
                        ) {
                            Image(
                                painter = painterResource(R.drawable.logo_light),
                                contentDescription = "logo",
                                modifier = Modifier.size(72.dp)
                            )
                            Spacer(Modifier.height(12.dp))
                            XKText("应用版本 V${BuildConfig.VERSION_NAME}", fontSize = 14.sp, color = Color(0xFF555555))
                        }

                        Spacer(Modifier.height(48.dp))

                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .padding(vertical = 12.dp, horizontal = 16.dp)
                        ) {
                            // Local composable helpers keep the section title and section body
                            // styles the same across all three sections.
                            val sectionTitle: @Composable (String) -> Unit = { t ->
                                XKText("$t", fontSize = 15.sp, color = Color(0xFF8E8E93))
                            }
                            val sectionContent: @Composable (String) -> Unit = { c ->
                                XKText("$c", fontSize = 15.sp, color = Color(0xFF444444))
                            }

                            sectionTitle("应用介绍")
                            Spacer(Modifier.height(8.dp))
                            sectionContent(" 本应用提供安全、透明的货源匹配服务，也可查看货源详情与进度。")

                            Divider(Modifier.padding(vertical = 12.dp), color = Color(0xFFE5E7EB))

                            sectionTitle("法务条款")
                            Spacer(Modifier.height(6.dp))
                            Row {
                                XKText("《用户协议》", fontSize = 15.sp, color = Color(0xFF2563EB),
                                    modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                                        val title = "用户协议"; val url = com.GarvoZa.xunhuoapp.api.ServerHost.url(BuildConfig.TERMS_URL)
                                        // Title and url are Uri.encode'd so that characters such
                                        // as & or = in the url cannot break the route's query
                                        // string. launchSingleTop stops repeated taps from
                                        // stacking copies when the web page is already on top.
                                        nav.navigate("web?title=${Uri.encode(title)}&url=${Uri.encode(url)}") { launchSingleTop = true }
                                    }
                                )
                                Spacer(Modifier.width(24.dp))
                                XKText("《隐私政策》", fontSize = 15.sp, color = Color(0xFF2563EB),
                                    modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                                        val title = "隐私政策"; val url = com.GarvoZa.xunhuoapp.api.ServerHost.url(BuildConfig.PRIVACY_URL)
                                        // Same route and encoding as the user agreement, only with
                                        // the privacy title and url.
                                        nav.navigate("web?title=${Uri.encode(title)}&url=${Uri.encode(url)}") { launchSingleTop = true }
                                    }
                                )
                            }

                            Spacer(Modifier.height(12.dp))

                            sectionTitle("联系我们")
                            Spacer(Modifier.height(6.dp))
                            sectionContent("邮箱：${BuildConfig.SUPPORT_EMAIL}")
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                XKText("官网：", fontSize = 14.sp, color = Color(0xFF555555))
                                XKText(
                                    BuildConfig.WEBSITE_URL,
                                    fontSize = 14.sp,
                                    color = Color(0xFF2563EB),
                                    modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                                        // Unlike the legal links, the website opens outside the
                                        // app in whatever app handles ACTION_VIEW.
                                        openUrl(ctx, com.GarvoZa.xunhuoapp.api.ServerHost.url(BuildConfig.WEBSITE_URL))
                                    }
                                )
                            }
                        }

                        Spacer(Modifier.height(48.dp))

                        XKText("本应用由示例网络公司提供", fontSize = 12.sp, color = Color(0xFF888888))
                    }
                }
            }
        }

        // The LazyColumn receives the remembered body as its content; statusBarsPadding together
        // with the vertical padding accounts for the space subtracted in scrollableRange.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            content = body
        )
    }
}

/* 一些小工具 */
private fun openUrl(ctx: Context, url: String) {
    // runCatching swallows any failure from startActivity, such as no app being able to handle the
    // url, so the tap does nothing instead of crashing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start even when ctx is not an Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }
}
