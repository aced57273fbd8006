/*
 * Hosts the sign-in flow as a nested NavHost whose routes map to the sign-in pages. The shared
 * AuthViewModel's state drives navigation from outside the pages. When authState becomes
 * Authenticated, the outer controller goes to home with the whole back stack popped. When
 * needBindPhone is raised, the inner controller goes to bind_phone. A dimmed spinner sits over
 * every page while socialLoginLoading is true. The file also holds the page frame, input field,
 * consent row, consent dialog and toast helper that the pages build on.
 */
package com.GarvoZa.xunhuoapp.auth

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

/**
 * 登录页：内嵌导航（短信登录 → 验证码、密码登录、微信登录后绑定手机号 → 验证码）。
 * Every way in ends with AuthState.Authenticated, which leads on to home.
 */
@Composable
fun LoginScreen(navController: NavController, authVm: AuthViewModel) {
    // subNav belongs to this screen, so its routes (login_sms, login_code/{mobile}, …) are
    // separate from navController's, where home and protocol/… live.
    val subNav = rememberNavController()
    val authState by authVm.authState.collectAsState()
    val needBindPhone by authVm.needBindPhone.collectAsState()
    val socialLoading by authVm.socialLoginLoading.collectAsState()
    // as? lets a context that is not an Activity skip the soft-input change instead of crashing.
    val activity = LocalContext.current as? Activity

    // The keyboard resizes the pages while signing in; the activity's own mode comes back after.
    DisposableEffect(activity) {
        // With no activity, a no-op onDispose is still returned, as DisposableEffect requires.
        if (activity == null) return@DisposableEffect onDispose {}
        val oldMode = activity.window.attributes.softInputMode
        // ADJUST_RESIZE shrinks the window above the keyboard, so LoginPageFrame's verticalScroll
        // can bring the field and button into view.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        WindowSoftInputModeDisposable(activity, oldMode)
    }

    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) {
            // popUpTo(0) clears the entire back stack, so Back from home does not return to login.
            // launchSingleTop avoids stacking a second home.
            navController.navigate("home") { popUpTo(0); launchSingleTop = true }
        }
    }
    // A WeChat account without a phone goes on to the binding pages; the flag is cleared so that
    // the next WeChat answer raises it again.
    LaunchedEffect(needBindPhone) {
        if (needBindPhone) {
            // The flag is cleared before navigating. launchSingleTop stops a repeated raise from
            // stacking a second bind_phone page.
            authVm.clearNeedBindPhoneFlag()
            subNav.navigate("bind_phone") { launchSingleTop = true }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        // login_sms is the start page. The {mobile} routes carry the number that the phone pages
        // put into the route after a successful send.
        NavHost(subNav, startDestination = "login_sms", modifier = Modifier.fillMaxSize()) {
            composable("login_sms") { with(LoginSmsRouteContent(navController, subNav, authVm)) { invoke(it) } }
            composable("login_code/{mobile}") { with(LoginCodeRouteContent(navController, subNav, authVm)) { invoke(it) } }
            composable("login_pwd") { with(LoginPwdRouteContent(navController, subNav, authVm)) { invoke(it) } }
            composable("bind_phone", content = BindPhoneDestination(navController, subNav, authVm).content)
            composable("bind_code/{mobile}", content = BindCodeDestination(navController, subNav, authVm).content)
        }
        // Drawn after the NavHost in the same Box, so the dim layer and spinner lie over whichever
        // page is showing.
        if (socialLoading) {
            Box(Modifier.fillMaxSize().background(Color(0x33000000)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = CommonTheme.baseColor)
            }
        }
    }
}

/** Layout shared by the sign-in pages: back arrow (where there is a page to go back to), title, hint. */
@Composable
internal fun LoginPageFrame(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    // statusBarsPadding keeps the back row below the status bar. verticalScroll lets the form move
    // when the resized window is shorter than the page.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The 44.dp row is kept even when onBack is null, so titles sit at the same height on the
        // start page as on pushed pages.
        Box(Modifier.fillMaxWidth().height(44.dp)) {
            if (onBack != null) {
                Image(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "back",
                    modifier = Modifier.align(Alignment.CenterStart).size(20.dp).clickable(onClick = onBack)
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(title, color = Color(0xFF222222), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // A null subtitle drops both the text and its 8.dp spacer.
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = Color(0xFF7E7E7E), fontSize = 13.sp)
        }
        Spacer(Modifier.height(32.dp))
        content()
    }
}

/** Rounded grey input line with a placeholder, as the forms of the app draw them. */
@Composable
internal fun LoginInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    password: Boolean = false
) {
    // BasicTextField lets decorationBox draw the pill background and placeholder itself. The field
    // keeps no state of its own and always shows value.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = Color(0xFF222222), fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Color(0xFFF5F6F8), RoundedCornerShape(24.dp))
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is drawn under inner in the same Box only while value is empty,
                // so it disappears with the first character.
                if (value.isEmpty()) Text(placeholder, color = Color(0xFFBFBFBF), fontSize = 16.sp)
                inner()
            }
        }
    )
}

/** Consent checkbox with the links to the user agreement (protocol/2) and privacy policy (protocol/1). */
@Composable
internal fun ConsentRow(nav: NavController, agreed: Boolean, onToggle: () -> Unit) {
    // Both the box icon and 我已阅读并同意 toggle consent. The two titles instead open protocol/2 and
    // protocol/1 with the app-level nav.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(if (agreed) R.drawable.ic_checked_small else R.drawable.ic_unchecked_small),
            contentDescription = if (agreed) "已同意" else "未同意",
            modifier = Modifier.size(16.dp).clickable(onClick = onToggle)
        )
        Spacer(Modifier.width(6.dp))
        Text("我已阅读并同意", color = Color(0xFF7E7E7E), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onToggle))
        Text("《用户协议》", color = CommonTheme.baseColor, fontSize = 12.sp, modifier = Modifier.clickable { nav.navigate("protocol/2") })
        Text("和", color = Color(0xFF7E7E7E), fontSize = 12.sp)
        Text("《隐私政策》", color = CommonTheme.baseColor, fontSize = 12.sp, modifier = Modifier.clickable { nav.navigate("protocol/1") })
    }
}

/** The consent dialog asked for when an action comes before the checkbox is ticked. */
@Composable
internal fun ConsentDialog(nav: NavController, onAgree: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Box(Modifier.background(Color.White, RoundedCornerShape(16.dp))) {
            // AgreePolicyDialogContent(...) yields a composable that is invoked here, with
            // ConsentGate's onAgree and onDismiss passed through.
            AgreePolicyDialogContent(nav, onAgree, onDismiss)()
        }
    }
}

/**
 * Short toast for sign-in error messages and the missing-WeChat hint.
 */
internal fun Context.loginToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
