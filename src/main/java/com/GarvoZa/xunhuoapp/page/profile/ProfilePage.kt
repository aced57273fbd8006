/*
 * Shared scaffolding for the profile sub-pages. ProfilePage stacks the gray background, the status
 * bar inset and ProfileTopBar above the caller's content in one Column. Screens fill that content
 * with ProfileCard blocks of rows. ProfilePrimaryButton is the page-level action button, with an
 * enabled switch.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import com.GarvoZa.xunhuoapp.utils.safePopBackStack

/** 二级页顶栏：返回 + 居中标题（与账号与安全、帮助中心一致） */
@Composable
internal fun ProfileTopBar(title: String, nav: NavController) {
    // The bar is a fixed 44dp Box, and the icon and title are aligned inside it separately. So the
    // title centres on the full width, not on the space after the icon.
    Box(Modifier.fillMaxWidth().padding(bottom = 16.dp).height(44.dp)) {
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "back",
            modifier = Modifier.align(Alignment.CenterStart).size(20.dp).clickable { nav.safePopBackStack() },
            contentScale = ContentScale.Fit
        )
        Text(title, Modifier.align(Alignment.Center), color = Color(0xFF111111), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 二级页骨架：灰底、状态栏留白、顶栏，其下为页面内容 */
@Composable
internal fun ProfilePage(title: String, nav: NavController, content: @Composable ColumnScope.() -> Unit) {
    // background comes before statusBarsPadding, so the gray also fills behind the status bar. The
    // 16dp/12dp padding then applies inside that inset.
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF5F6F8)).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        ProfileTopBar(title, nav)
        // content runs in the same ColumnScope, directly below the top bar, so pages can use
        // weight and other column modifiers.
        content()
    }
}

/** 白底圆角卡片，内放若干 [AccountSettingRow] */
@Composable
internal fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    // Rows go into an inner Column with 4dp padding, so they stack vertically inside the white
    // card with 12dp corners.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) { Column(Modifier.fillMaxWidth().padding(4.dp), content = content) }
}

/** 主色圆角按钮；不可用时变灰且不响应点击 */
@Composable
internal fun ProfilePrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Clipping before background and clickable rounds both the fill and the touch ripple. 23dp is
    // half the 46dp height, which gives a pill shape. When enabled is false, the fill switches to
    // the pale color and clickable ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(if (enabled) CommonTheme.baseColor else Color(0xFFB8E6E3))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Color.White, fontSize = 16.sp) }
}
