/*
 * Collects feedback text and images and posts them to the feedback API. Chosen images go straight
 * to pickImagesUpload along with the uploading and attachments states, which that function
 * updates. Submit is blocked while uploading or submitting. It sends the current text and
 * attachment urls, and pops back only when the response code is 0.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.api.FeedbackCreateReq
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.launch

/** 意见反馈：正文（≤ 300 字）+ 至多 4 张图，图片选中即上传，提交到 feedback/create */
@Composable
fun FeedbackScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These stay as State objects rather than delegated properties so they can be passed to and
    // written by FeedbackScreenCardContent and pickImagesUpload.
    val content = remember { mutableStateOf("") }
    val attachments = remember { mutableStateOf(listOf<String>()) }
    val uploading = remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    val showToast = { c: Context, msg: String -> Toast.makeText(c, msg, Toast.LENGTH_SHORT).show() }
    // An empty selection, such as a cancelled picker, starts no upload.
    val pickImagesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { chosen ->
        if (chosen.isNotEmpty()) scope.launch { pickImagesUpload(uploading, chosen, ctx, attachments, showToast) }
    }

    ProfilePage("意见反馈", nav) {
        FeedbackScreenCardContent(content, pickImagesLauncher, attachments, uploading)
        Box(Modifier.padding(16.dp)) {
            ProfilePrimaryButton(if (submitting) "提交中..." else "提交", enabled = !submitting && !uploading.value) {
                // Blank text, including whitespace only, is rejected before any request is made.
                if (content.value.isBlank()) return@ProfilePrimaryButton showToast(ctx, "请写下你的反馈内容")
                submitting = true
                scope.launch {
                    // runCatching turns a thrown exception into null, so network failures reach
                    // the else branch with the generic message.
                    val resp = runCatching {
                        ApiClient.feedbackApi.createFeedback(FeedbackCreateReq(content = content.value, attachmentUrlsList = attachments.value))
                    }.getOrNull()
                    // The flag is cleared before the result is checked, so the button re-enables
                    // on both outcomes.
                    submitting = false
                    if (resp?.code == 0) {
                        showToast(ctx, "提交成功，感谢你的反馈")
                        nav.safePopBackStack()
                    } else {
                        showToast(ctx, resp?.msg ?: "提交失败，请重试")
                    }
                }
            }
        }
    }
}
