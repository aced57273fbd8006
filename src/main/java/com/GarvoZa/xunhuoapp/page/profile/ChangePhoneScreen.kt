/*
 * Changes the account's phone number. The user enters a new number and an SMS code: the code is
 * requested through the auth view model with scene 2, then both are submitted with changeMobile.
 * All input, countdown and submitting state is local remembered state. A 60-second countdown locks
 * the send button, and a successful change pops back.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.auth.PhoneValidator
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.delay

/** 短信场景：修改手机号 */
private const val SMS_SCENE_UPDATE_MOBILE = 2

/** 更换手机号：新手机号 + 短信验证码 → direct/update-mobile，成功后返回 */
@Composable
fun ChangePhoneScreen(nav: NavController, authVm: AuthViewModel) {
    val context = LocalContext.current
    val toast = { msg: String -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    var mobile by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var countdown by remember { mutableIntStateOf(0) }
    var submitting by remember { mutableStateOf(false) }
    // A self-rescheduling countdown. Each change of countdown restarts this effect, which waits
    // one second and decrements, so 60 ticks down to 0 and then stops. Setting it to 0 early
    // cancels the pending delay.
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown-- }
    }

    ProfilePage("更换手机号", nav) {
        // Input is trimmed on every change, so surrounding spaces never reach validation.
        CertificationInputRow("新手机号", mobile, "请输入新手机号", true) { mobile = it.trim() }
        Spacer(Modifier.height(12.dp))
        Box {
            CertificationInputRow("验证码", code, "请输入验证码", true) { code = it.trim() }
            Text(
                text = if (countdown > 0) "${countdown}s" else "获取验证码",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 40.dp)
                    .clickable(enabled = countdown == 0) {
                        // Validation runs before the countdown starts, so an invalid number does
                        // not lock the button.
                        if (!PhoneValidator.isValidChinaMobile(mobile)) return@clickable toast("请输入正确的手机号")
                        // The countdown starts before the send result arrives, which blocks repeat
                        // taps while the request runs. A failure resets it to 0 so the user can
                        // retry at once.
                        countdown = 60
                        authVm.sendSms(mobile, scene = SMS_SCENE_UPDATE_MOBILE) { ok, msg ->
                            if (!ok) { countdown = 0; toast(msg ?: "验证码发送失败") }
                        }
                    },
                color = if (countdown > 0) Color(0xFFA8ACB1) else CommonTheme.baseColor,
                fontSize = 14.sp
            )
        }
        Spacer(Modifier.height(32.dp))
        Box(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
            ProfilePrimaryButton(if (submitting) "提交中..." else "确认更换", enabled = !submitting) {
                when {
                    !PhoneValidator.isValidChinaMobile(mobile) -> toast("请输入正确的手机号")
                    code.isBlank() -> toast("请输入验证码")
                    else -> {
                        // The button stays disabled until the callback, which clears the flag on
                        // both success and failure.
                        submitting = true
                        authVm.changeMobile(mobile, code) { ok, msg ->
                            submitting = false
                            toast(if (ok) "手机号已更换" else msg ?: "更换手机号失败")
                            if (ok) nav.safePopBackStack()
                        }
                    }
                }
            }
        }
    }
}
