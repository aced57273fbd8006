/*
 * Builds the help center page: a top bar with a back icon and a centered title, a "常见问题" section
 * heading, and a content area that fills the rest of the height. The page reads its state from
 * HelpCenterViewModel, and that state drives both the FAQ content and an error toast. Rendering of
 * the FAQ itself is handed to HelpCenterContent, which gets the same state, view model and
 * NavController.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.utils.safePopBackStack

@Composable
fun HelpCenterScreen(nav: NavController, model: HelpCenterViewModel = viewModel()) {
    // The state is read once per composition and passed down, so the toast effect and
    // HelpCenterContent see the same snapshot.
    val uiState = model.uiState
    val ctx = LocalContext.current

    // 显示错误提示
    LaunchedEffect(uiState.errorMsg) {
        // The effect is keyed on errorMsg, so it reruns only when the message value changes. A
        // null message shows nothing. If the same text arrives twice in a row, no second toast
        // appears unless errorMsg changes to another value in between.
        uiState.errorMsg?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
        }
    }

    // 界面整体背景
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F6FA)) {
        // statusBarsPadding keeps the header below the system status bar. The Surface colour
        // behind it still extends under the bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部栏：返回按钮 + 标题居中
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                        .height(44.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The back icon is aligned to the vertical centre of the 44dp bar. Tapping it
                    // pops the back stack through safePopBackStack with this screen's
                    // NavController.
                    Image(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "back",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(20.dp)
                            .clickable { safePopBackStack(nav) },
                        contentScale = androidx.compose.ui.layout.ContentScale.Fit
                    )
                    // The title spans the full bar width with centered text, so it is centered on
                    // the screen rather than in the space to the right of the back icon.
                    Text(
                        "帮助中心",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth(),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF111111),
                        textAlign = TextAlign.Center
                    )
                }

                // 常见问题行 — ic_help_header + "常见问题"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painterResource(R.drawable.ic_help_header),
                        contentDescription = "faq",
                        modifier = Modifier.size(20.dp),
                        contentScale = androidx.compose.ui.layout.ContentScale.Fit
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "常见问题",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF000401)
                    )
                }

                // This fixed gap separates the section heading from the scrollable content area
                // below it.
                Spacer(modifier = Modifier.height(11.dp))

                // FAQ 内容区域
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The surrounding weight(1f) gives this area all the height left after the top
                    // bar, heading row and spacer. For example, the 44dp bar, 16dp bottom padding,
                    // 20dp heading and 11dp gap are subtracted first.
                    HelpCenterContent(uiState, model, nav)
                }
            }
        }
    }
}
