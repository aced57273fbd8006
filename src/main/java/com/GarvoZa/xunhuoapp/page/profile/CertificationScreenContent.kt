/*
 * Renders the real-name form from state supplied by the caller; certification == 1 alone decides
 * between editable inputs with a submit button and a read-only view. Edits go to the view model
 * through onRealNameChange and onIdCardChange. Submission runs in the caller's coroutine scope,
 * and success is reported with a toast.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 实名认证表单：未认证可填写提交；已认证只读显示已保存的姓名与证件号 */
@Composable
internal fun CertificationScreenContent(
    nav: NavController,
    uiState: CertificationUiState,
    model: CertificationViewModel,
    scope: CoroutineScope,
    context: Context,
) {
    // Any value other than 1, including 0 or unknown codes, counts as not certified.
    val certified = uiState.certification == 1
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { ProfileTopBar("实名认证", nav) }
        Text(
            text = if (certified) "您已完成实名认证" else "请填写本人真实信息",
            modifier = Modifier.padding(start = 22.dp, bottom = 16.dp),
            color = Color(0xFF000401),
            fontSize = 16.sp
        )
        // The fourth argument is the editable flag, so certified users see the saved values but
        // cannot change them.
        CertificationInputRow("真实姓名", uiState.realName, "请输入真实姓名", !certified, model::onRealNameChange)
        Spacer(Modifier.height(12.dp))
        CertificationInputRow("证件号码", uiState.idCardNum, "请输入证件号码", !certified, model::onIdCardChange)
        if (!certified) {
            Spacer(Modifier.height(32.dp))
            Box(Modifier.padding(horizontal = 22.dp)) {
                // Disabling the button while isSubmitting stops double taps, and the label changes
                // at the same time.
                ProfilePrimaryButton(if (uiState.isSubmitting) "提交中..." else "提交认证", enabled = !uiState.isSubmitting) {
                    scope.launch {
                        // Only a true result shows a toast; a false result shows nothing from this
                        // screen.
                        if (model.submit()) Toast.makeText(context, "认证成功", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
