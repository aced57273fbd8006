/*
 * Shows one help question. The category and question positions from the route go to model.load,
 * and the screen renders the resulting title and HTML body from model.uiState. A toast shows
 * errorMsg whenever it changes.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.page.common.RichHtmlView

/** 帮助详情：第 [firstIndex] 个分类的第 [secondIndex] 个问题，标题 + HTML 正文 */
@Composable
fun HelpCenterDetailScreen(
    nav: NavController,
    firstIndex: Int,
    secondIndex: Int,
    model: HelpCenterDetailViewModel = viewModel()
) {
    val ui = model.uiState
    val ctx = LocalContext.current
    // Keyed on both indexes, so loading reruns only when either one changes.
    LaunchedEffect(firstIndex, secondIndex) { model.load(firstIndex, secondIndex) }
    // Keyed on the message, so the same message does not toast again on recomposition, and null
    // shows nothing.
    LaunchedEffect(ui.errorMsg) { ui.errorMsg?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }

    ProfilePage("帮助中心", nav) {
        Text(ui.title, color = Color(0xFF000401), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        RichHtmlView(html = ui.contentHtml, modifier = Modifier.fillMaxWidth())
    }
}
