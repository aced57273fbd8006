/*
 * Account-and-security page: on entry it asks the auth view model to refresh user info, then shows
 * the masked phone number and a bound/unbound status from the collected user state. Tapping the
 * phone row opens the change-phone route. The cancel-account card opens a confirm dialog.
 * Confirming calls cancelAccount, and on success it clears local login data, resets the chat view
 * model and jumps to the splash route with the back stack cleared. The two flags, showCancelDialog
 * and isCancelling, are shared between the dialog buttons and the callback, so the request cannot
 * be fired twice.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.core.fullLogoutCleanup
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.launch

/**
 * 账号与安全页
 */
@Composable
fun AccountSecurityScreen(
    nav: NavController,
    authVm: AuthViewModel,
    chatVm: ChatViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        authVm.refreshUserInfoIfLoggedIn()
    }
    // Collected as state so a finished refresh recomposes the rows with the new mobile and bind
    // fields.
    val userInfo by authVm.userInfo.collectAsState()
    // Recomputed only when mobile changes. A null mobile shows the not-set label instead of
    // calling hidePhoneMiddle.
    val phoneMasked = remember(userInfo?.mobile) {
        userInfo?.mobile?.let { hidePhoneMiddle(it) } ?: "未设置"
    }
    // Shows bound only when userLoginExpandId is neither null nor blank. An empty or whitespace
    // value counts as unbound.
    val wechatStatus = remember(userInfo?.userLoginExpandId) {
        if (!userInfo?.userLoginExpandId.isNullOrBlank()) "已绑定" else "未绑定"
    }
    var showCancelDialog by remember { mutableStateOf(false) }
    var isCancelling by remember { mutableStateOf(false) }

    if (showCancelDialog) {
        // While isCancelling is true, an outside tap or back press cannot close the dialog, and
        // both buttons are disabled. This keeps the in-flight request's callback the only thing
        // that closes it.
        AlertDialog(
            onDismissRequest = {
                if (!isCancelling) showCancelDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isCancelling) return@TextButton
                        isCancelling = true
                        authVm.cancelAccount(1) { ok, msg ->
                            isCancelling = false
                            // isCancelling is cleared before branching, so a failed attempt leaves
                            // the buttons usable again if the dialog is reopened.
                            if (ok) {
                                Toast.makeText(context, "注销成功", Toast.LENGTH_SHORT).show()
                                // Cleanup and navigation run in this order inside the screen
                                // scope. Navigating last lets the local cleanup and chat reset
                                // happen before this screen leaves composition.
                                scope.launch {
                                    fullLogoutCleanup(context)
                                    chatVm.resetAllStates()
                                    nav.navigate("splash") {
                                        // popUpTo(0) inclusive removes every back-stack entry, so
                                        // back from splash cannot return to pages of the cancelled
                                        // account.
                                        popUpTo(0) { inclusive = true }
                                        launchSingleTop = true
                                    }
                                }
                            } else {
                                // A null message from the view model falls back to a generic
                                // failure text.
                                Toast.makeText(context, msg ?: "注销失败", Toast.LENGTH_SHORT).show()
                            }
                            // Runs for both outcomes, closing the dialog once the result is known.
                            showCancelDialog = false
                        }
                    },
                    enabled = !isCancelling
                ) { Text("确认注销", color = Color.Red) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showCancelDialog = false },
                    enabled = !isCancelling
                ) { Text("取消") }
            },
            title = { Text("确认注销账号") },
            text = { Text("此操作不可恢复，确认注销账号吗？") }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed 44dp header. The icon and title are aligned separately inside one Box, so the
            // title stays centred whatever the icon's width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
                    .height(44.dp)
            ) {
                // Only the 20dp icon is clickable. safePopBackStack handles leaving the page.
                Image(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "back",
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 0.dp)
                        .size(20.dp)
                        .clickable { safePopBackStack(nav) },
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
                Text(
                    text = "账号与安全",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(),
                    color = Color(0xFF111111),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }

            // First card groups the phone and bind rows, each drawn by AccountSettingRow.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
                    AccountSettingRow(
                        title = "手机号",
                        value = phoneMasked,
                        onClick = {
                            nav.navigate("change_phone") {
                                // launchSingleTop stops repeated taps from stacking several
                                // change-phone destinations.
                                launchSingleTop = true
                            }
                        }
                    )
                    AccountSettingRow(
                        title = "微信",
                        value = wechatStatus,
                        onClick = { }
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                // The whole 52dp strip is the tap target. It only opens the dialog; cancellation
                // itself starts from the dialog's confirm button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clickable { showCancelDialog = true },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "注销账号",
                        color = Color(0xFFFD2D21),
                        fontSize = 16.sp
                    )
                }
            }
        }
    }
}

/**
 * Shared settings row: title on the left, and the value plus arrow on the right.
 */
@Composable
internal fun AccountSettingRow(
    title: String,
    value: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch area spans the full row width, including the
    // 14dp side padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable { onClick() }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = Color(0xFF000401), fontSize = 16.sp)
        // The weighted spacer takes all free width, pushing the value and arrow to the right edge.
        Spacer(Modifier.weight(1f))
        Text(text = value, color = Color(0xFF7E7E7E), fontSize = 14.sp)
        Spacer(Modifier.width(6.dp))
        Image(
            painter = painterResource(R.drawable.ic_all_inter_right),
            contentDescription = "arrow",
            modifier = Modifier.size(18.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit
        )
    }
}

/**
 * Masks the middle four digits of an 11-digit mobile number. For example, "13812345678" becomes
 * "138 **** 5678". Input that does not match, such as "+8613812345678" or a 10-digit string, is
 * returned unchanged.
 */
internal fun hidePhoneMiddle(phone: String): String {
    // Exactly 11 digits, where the first is 1 and the second is 3 to 9.
    val p = "^1[3-9]\\d{9}\$"
    return if (phone.matches(Regex(p))) {
        // Keeps group 1 (the first three digits) and group 2 (the last four), and replaces the
        // middle four with " **** ", spaces included.
        phone.replace(Regex("^(\\d{3})\\d{4}(\\d{4})\$"), "\$1 **** \$2")
    } else phone
}
