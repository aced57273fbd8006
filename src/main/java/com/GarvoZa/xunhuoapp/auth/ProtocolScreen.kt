/*
 * Shows one agreement document chosen by an integer type, with a title bar, a white content card
 * and a loading overlay. When type changes, the view model's load is called, and the screen then
 * draws whatever model.uiState holds each time it composes. That state supplies the title, the
 * card body (drawn by ProtocolScreenCardContent), the loading flag and any error message. Errors
 * appear as a short toast.
 */
package com.GarvoZa.xunhuoapp.auth

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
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
fun ProtocolScreen(
    nav: NavController,
    type: Int,
    model: ProtocolViewModel = viewModel()
) {
    // Read as a plain property on each composition, so title, body, loading flag and error all
    // come from one snapshot of the view model.
    val uiState = model.uiState
    // Captured during composition so the error effect below has a Context for the toast.
    val context = LocalContext.current

    // 进入时加载
    LaunchedEffect(type) { model.load(type) }

    // 错误提示
    LaunchedEffect(uiState.errorMsg) {
        // The effect is keyed on the message itself, so a toast shows once per distinct message. A
        // null message shows nothing, and the same text arriving twice in a row does not restart
        // the effect.
        uiState.errorMsg?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // 浅灰底 + 白卡片
    Surface(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6F8))) {
        // The Box stacks its children, which lets the loading overlay further down be drawn on top
        // of the column.
        Box(Modifier.fillMaxSize().background(Color(0xFFF5F6F8))) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部标题栏（居中）+ 左上角返回
                Box(Modifier.fillMaxWidth().height(44.dp)) {
                    // Fixed 20dp back icon at the left of the 44dp bar; tapping it leaves the
                    // screen through safePopBackStack.
                    Image(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = "back",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(20.dp)
                            .clickable { nav.safePopBackStack() },
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = uiState.title.ifBlank {
                            when (type) {
                                1 -> "隐私政策"
                                2 -> "用户协议"
                                3 -> "个人信息保护声明"
                                else -> "协议详情"
                            }
                        },
                        modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                        color = Color(0xFF111111),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }

                // Gap between the title bar and the card.
                Spacer(Modifier.height(12.dp))

                // 卡片内容区域
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // The whole state is passed so the card can render its own content from it.
                    ProtocolScreenCardContent(uiState)
                }
            }

            // 加载中遮罩
            if (uiState.loading) {
                // Declared after the column, so it is drawn over the page with a translucent dark
                // tint (alpha 0x33) while loading is true.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x33000000)),
                    contentAlignment = Alignment.Center
                ) {
                    // Centred spinner in the app's teal accent colour.
                    CircularProgressIndicator(color = Color(0xFF3FC5BE))
                }
            }
        }
    }
}
