/*
 * Builds the sign-in sub-pages shown in LoginScreen's nested NavHost: SMS login, password login,
 * and phone binding after WeChat sign-in. The phone pages validate the number with PhoneValidator
 * and send a code through sendCodeThen. They move on to login_code/{mobile} or bind_code/{mobile}
 * only when that send succeeds. Both code routes share CodeEntry, which differs only in its button
 * label and in the AuthViewModel call it submits. The login pages run their actions through
 * ConsentGate, so nothing is sent before consent is given. Failures surface as toasts.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.integrations.wechat.WeChatLogin
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.delay

/** 短信登录：手机号 → 获取验证码；密码登录入口；微信登录。 */
@Composable
fun LoginSmsPage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed number across configuration changes.
    var phone by rememberSaveable { mutableStateOf("") }
    ConsentGate(nav) { agreed, onToggle, withConsent ->
        LoginPageFrame("手机号登录", "未注册的手机号验证后自动创建账号", onBack = null) {
            LoginInput(phone, { phone = it }, "请输入手机号", KeyboardType.Phone)
            Spacer(Modifier.height(24.dp))
            // Enabled only for a valid mainland number. The normalized form is sent and put into
            // the route, so the code page shows and submits the same string.
            PrimaryButtonImage("获取验证码", PhoneValidator.isValidChinaMobile(phone), 44.dp) {
                withConsent { sendCodeThen(vm, context, PhoneValidator.normalize(phone)) { subNav.navigate("login_code/$it") } }
            }
            Spacer(Modifier.height(16.dp))
            // Password login is pushed on top of this page, so both its back arrow and its 验证码登录
            // link pop back here.
            Text("密码登录", color = CommonTheme.baseColor, fontSize = 14.sp, modifier = Modifier.clickable { subNav.navigate("login_pwd") })
            Spacer(Modifier.height(48.dp))
            Column(
                Modifier.align(Alignment.CenterHorizontally).clickable {
                    // WeChat answers through WXEntryActivity → WeChatAuthBus → AuthViewModel.
                    withConsent { if (!WeChatLogin.login()) context.loginToast("请先安装微信") }
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painterResource(R.drawable.ic_wechat_share_big), contentDescription = null, modifier = Modifier.size(44.dp))
                Text("微信登录", color = Color(0xFF7E7E7E), fontSize = 12.sp)
            }
            Spacer(Modifier.height(24.dp))
            ConsentRow(nav, agreed, onToggle)
        }
    }
}

/** 输入短信验证码登录。 */
@Composable
fun LoginCodePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel, mobile: String) {
    CodeEntry(subNav, vm, mobile, "登录") { code, done -> vm.loginWithSms(mobile, code, onDone = done) }
}

/** 手机号 + 密码登录。 */
@Composable
fun LoginPwdPage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    val context = LocalContext.current
    var phone by rememberSaveable { mutableStateOf("") }
    // The password uses remember, not rememberSaveable, so it is not written to saved state and is
    // lost when the page is recreated.
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    ConsentGate(nav) { agreed, onToggle, withConsent ->
        LoginPageFrame("密码登录", null, onBack = { subNav.safePopBackStack() }) {
            LoginInput(phone, { phone = it }, "请输入手机号", KeyboardType.Phone)
            Spacer(Modifier.height(16.dp))
            LoginInput(password, { password = it }, "请输入密码", KeyboardType.Password, password = true)
            Spacer(Modifier.height(24.dp))
            // busy blocks a second tap while a request is pending, and the callback clears it
            // whether or not the login worked.
            PrimaryButtonImage("登录", !busy && PhoneValidator.isValidChinaMobile(phone) && password.isNotBlank(), 44.dp) {
                withConsent {
                    busy = true
                    vm.loginWithPassword(PhoneValidator.normalize(phone), password) { ok, msg ->
                        busy = false
                        // Success shows nothing here, because LoginScreen reacts to
                        // AuthState.Authenticated and navigates to home.
                        if (!ok) context.loginToast(msg ?: "登录失败")
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("验证码登录", color = CommonTheme.baseColor, fontSize = 14.sp, modifier = Modifier.clickable { subNav.safePopBackStack() })
            Spacer(Modifier.height(24.dp))
            ConsentRow(nav, agreed, onToggle)
        }
    }
}

/** 微信登录后绑定手机号：手机号 → 获取验证码。 */
@Composable
fun BindPhonePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    val context = LocalContext.current
    var phone by rememberSaveable { mutableStateOf("") }
    // Unlike the login pages, this page has neither a consent gate nor a consent row.
    LoginPageFrame("绑定手机号", "为了您的账号安全，请绑定手机号", onBack = { subNav.safePopBackStack() }) {
        LoginInput(phone, { phone = it }, "请输入手机号", KeyboardType.Phone)
        Spacer(Modifier.height(24.dp))
        PrimaryButtonImage("获取验证码", PhoneValidator.isValidChinaMobile(phone), 44.dp) {
            sendCodeThen(vm, context, PhoneValidator.normalize(phone)) { subNav.navigate("bind_code/$it") }
        }
    }
}

/** 输入验证码完成绑定（并登录）。 */
@Composable
fun BindCodePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel, mobile: String) {
    CodeEntry(subNav, vm, mobile, "绑定并登录") { code, done -> vm.bindPhoneForSocial(mobile, code, onDone = done) }
}

/**
 * Calls next with the same mobile only when the send succeeds, so a code page never opens after a
 * failed send. Otherwise it toasts the server's message or a default.
 */
private fun sendCodeThen(vm: AuthViewModel, context: android.content.Context, mobile: String, next: (String) -> Unit) {
    vm.sendSms(mobile) { ok, msg -> if (ok) next(mobile) else context.loginToast(msg ?: "发送验证码失败") }
}

/** Code page: the code was just sent to [mobile]; it may be sent again after 60 s. */
@Composable
private fun CodeEntry(
    subNav: NavHostController,
    vm: AuthViewModel,
    mobile: String,
    action: String,
    submit: (String, (Boolean, String?) -> Unit) -> Unit
) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // left starts at 60 because the previous page navigates here only after a successful send. It
    // is saveable, so a rotation does not restart the countdown.
    var left by rememberSaveable { mutableIntStateOf(60) }
    // Each change of left relaunches the effect, which waits one second and decrements, so it
    // ticks 60, 59, …, 0 and stops there. Setting left back to 60 starts it again.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left-- } }
    LoginPageFrame("输入验证码", "验证码已发送至 $mobile", onBack = { subNav.safePopBackStack() }) {
        // Keeps only digits, at most six: pasting "12-34 5678" yields "123456".
        LoginInput(code, { code = it.filter(Char::isDigit).take(6) }, "请输入验证码", KeyboardType.Number)
        Spacer(Modifier.height(16.dp))
        // The link is tappable only at 0. left resets to 60 only after the resend succeeds, so a
        // failed resend leaves the link active.
        Text(
            if (left > 0) "${left}s后重新获取" else "重新获取验证码",
            color = if (left > 0) Color(0xFFBFBFBF) else CommonTheme.baseColor,
            fontSize = 14.sp,
            modifier = Modifier.clickable(enabled = left == 0) { sendCodeThen(vm, context, mobile) { left = 60 } }
        )
        Spacer(Modifier.height(24.dp))
        // Any non-empty code can be submitted; its length is not checked against six.
        PrimaryButtonImage(action, !busy && code.isNotEmpty(), 44.dp) {
            busy = true
            // submit is the page's AuthViewModel call. Its callback clears busy and toasts on
            // failure, while success is left to LoginScreen's authState observer.
            submit(code) { ok, msg ->
                busy = false
                if (!ok) context.loginToast(msg ?: "登录失败")
            }
        }
    }
}

/**
 * Holds the consent checkbox of a page; [withConsent] runs an action at once when it is ticked,
 * else asks first with the consent dialog ("同意并继续" ticks it and runs the action).
 */
@Composable
private fun ConsentGate(
    nav: NavController,
    content: @Composable (agreed: Boolean, onToggle: () -> Unit, withConsent: (() -> Unit) -> Unit) -> Unit
) {
    // Each gate has its own agreed flag. pending holds the single action waiting for the dialog; a
    // second blocked tap replaces it.
    var agreed by rememberSaveable { mutableStateOf(false) }
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    // A blocked action is stored in pending, and the consent dialog appears on the next
    // composition.
    content(agreed, { agreed = !agreed }) { action -> if (agreed) action() else pending = action }
    // onAgree ticks the box and clears pending, which closes the dialog, then runs the action.
    // Dismissing drops the action without running it.
    pending?.let { action ->
        ConsentDialog(nav, onAgree = { agreed = true; pending = null; action() }, onDismiss = { pending = null })
    }
}
