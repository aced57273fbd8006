package com.GarvoZa.xunhuoapp.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R

/**
 * Forced update gate: the splash clears the back stack before it comes here, so the only way on
 * is to download the newer version from [url] (opened in the browser or the store).
 */
@Composable
fun UpdateGateScreen(@Suppress("UNUSED_PARAMETER") navController: NavController, url: String) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.splash_logo_icon), contentDescription = null, modifier = Modifier.size(85.dp))
        Spacer(Modifier.height(24.dp))
        Text("发现新版本", color = Color(0xFF222222), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text("请更新到最新版本后继续使用", color = Color(0xFF7E7E7E), fontSize = 13.sp)
        Spacer(Modifier.height(32.dp))
        PrimaryButtonImage(text = "立即更新", enabled = url.isNotBlank(), height = 44.dp) {
            // With no app to open the link the tap does nothing instead of crashing.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
