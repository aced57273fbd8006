package com.GarvoZa.xunhuoapp.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.BuildConfig
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.ApiClient
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SplashScreen(
    nav: NavController,
    vm: AuthViewModel
) {

    val authState by vm.authState.collectAsState()
    // Routing by auth state waits for the version check, which would otherwise be cancelled as
    // soon as the stored auth state leads away from the splash.
    var versionChecked by remember { mutableStateOf(false) }

    // 版本检查闸门（总是发起请求；失败不阻塞首页）
    LaunchedEffect(Unit) {
        // Any network or parsing failure is swallowed here, so the auth navigation below still
        // runs.
        runCatching {
            val res = withContext(Dispatchers.IO) { ApiClient.versionApi.latest() }
            if (res.code == 0 && res.data != null) {
                val status = res.data.status == 1
                // Remote version, falling back to versionName when versionCode is missing
                val currentDisplay = semverToCode(res.data.versionCode ?: res.data.versionName)
                // Installed version
                val currentCode = semverToCode(BuildConfig.VERSION_NAME)

                // The gate opens only if the status flag is 1, the remote code is strictly higher
                // and a download URL is present. Equal versions never navigate.
                if (status && currentDisplay > currentCode && !res.data.downloadUrl.isNullOrBlank()) {

                    // The URL is encoded because it travels as a query argument; an unencoded '&'
                    // or '?' would break the route.
                    val route = "updateGate?url=" + URLEncoder.encode(res.data.downloadUrl, "UTF-8")

                    nav.navigate(route) {
                        // Clearing the whole back stack keeps Back from returning to the splash.
                        popUpTo(0) // 只为“这次导航”清栈，不改变全局 model
                        launchSingleTop = true
                    }
                    return@LaunchedEffect
                }
            }
        }
        versionChecked = true
    }

    // Splash can remain visible until authState is resolved
    LaunchedEffect(authState, versionChecked) {
        // The body reads the states as they are when it runs, so an earlier key's run may already
        // have routed: only the splash itself routes (a push may have opened a page over home).
        if (!versionChecked || nav.currentDestination?.route != "splash") return@LaunchedEffect
        when (authState) {
            is AuthState.Authenticated -> {
                nav.navigate("home") { popUpTo(0); launchSingleTop = true }
            }
            is AuthState.NeedsPhoneBinding, is AuthState.Unauthenticated -> {
                nav.navigate("login") { popUpTo(0); launchSingleTop = true }
            }
            // While loading, stay on the splash; the effect runs again when authState changes.
            AuthState.Loading -> Unit
        }

    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // Background image
        Image(
            painter = painterResource(id = R.drawable.splash_bg_image),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )

        // Centered logo stack
        Column(
            modifier = Modifier
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo Icon (85 x 85 dp)
            Image(
                painter = painterResource(id = R.drawable.splash_logo_icon),
                contentDescription = null,
                modifier = Modifier.size(85.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(Modifier.height(17.dp))

            // Logo Text (107 x 29 dp)
            Image(
                painter = painterResource(id = R.drawable.splash_logo_text),
                contentDescription = null,
                modifier = Modifier
                    .width(107.dp)
                    .height(29.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/** Convert "2.3.0" → 20300 (major * 10000 + minor * 100 + patch); blank or null gives 0. */
internal fun semverToCode(s: String?): Int {
    // A missing remote version gives 0, which never exceeds the installed code, so no gate is
    // shown.
    if (s.isNullOrBlank()) return 0
    val p = s.split('.', '-', '_')
    val maj = p.getOrNull(0)?.toIntOrNull() ?: 0
    val min = p.getOrNull(1)?.toIntOrNull() ?: 0
    val pat = p.getOrNull(2)?.toIntOrNull() ?: 0
    // Example: "2.3.1" gives 2*10000 + 3*100 + 1 = 20301.
    return maj * 10000 + min * 100 + pat
}
