/*
 * Renders a profile edit page that lets the user change nickname and avatar and save them through
 * ProfileEditViewModel, while showing user ID, registration date and certification status as
 * read-only rows. Every row reads from model.uiState. Picking an image opens the system content
 * picker, uploads the chosen file in a coroutine and hands the upload result to the view model.
 * Tapping the save label calls model.save() and leaves the page only when it returns true, while
 * any errorMsg in state is shown as a toast. The certification row is the only one that navigates,
 * to the "certification" route.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.util.DirectUploader
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import kotlinx.coroutines.launch

@Composable
fun ProfileEditScreen(nav: NavController, model: ProfileEditViewModel = viewModel()) {
    val ui = model.uiState
    val ctx = LocalContext.current
    // Coroutines launched from this scope belong to the screen's composition, so a pending upload
    // or save is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // GetContent hands back null when the user backs out of the picker, and that case does
    // nothing. The upload is launched in scope because uploadAvatar is a suspend function and the
    // result callback is not.
    val pickAvatarLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                scope.launch {
                    uploadAvatar(ctx, uri, model)
                }
            }
        }
    )

    // Keyed on errorMsg, so the toast shows again only when the message value changes: the same
    // text set twice in a row gives one toast, and a change to null shows nothing.
    LaunchedEffect(ui.errorMsg) {
        ui.errorMsg?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }

    val textMain = Color(0xFF020202)

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // top bar (back + title + save)
            Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp)) {
                Image(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "back",
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.CenterStart)
                        .clickable { nav.safePopBackStack() },
                    contentScale = ContentScale.Fit,
                )
                Text(
                    text = "个人资料",
                    modifier = Modifier.align(Alignment.Center),
                    color = textMain,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Click handling is disabled while ui.saving is true, which stops a second save
                // from starting before the first one finishes. The label also switches to its
                // in-progress text.
                Text(
                    text = if (ui.saving) "保存中..." else "完成",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable(enabled = !ui.saving) { scope.launch { saveProfile(model, ctx, nav) } }
                        .padding(start = 8.dp),
                    color = Color(0xFF3FC5BE),
                    fontSize = 14.sp,
                )
            }

            // form
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 24.dp)
            ) {
                // avatar picker
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .clickable { pickAvatarLauncher.launch("image/*") }
                    ) {
                        // Falls back to a default image when ui.avatar is null. Clipping to
                        // CircleShape with Crop scaling fills the circle whatever the image's
                        // aspect ratio.
                        AsyncImage(
                            model = ui.avatar ?: com.GarvoZa.xunhuoapp.api.ServerHost.url("https://cdn.example/default-avatar.png"),
                            contentDescription = "avatar",
                            modifier = Modifier.fillMaxSize().clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        // overlay on bottom-right
                        Box(
                            modifier = Modifier
                                .size(31.dp)
                                .align(Alignment.BottomEnd)
                                .clip(CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_profile_avatar_edit),
                                contentDescription = "edit_avatar",
                                modifier = Modifier.size(31.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                // 输入框区域
                ProfileEditItem(label = "昵称", content = { nicknameContent(ui, model) })
                ProfileEditItem(label = "用户ID", content = { userIdContent(ui) })
                ProfileEditItem(label = "注册时间", content = { registerTimeContent(ui) })
                // Only this row passes both clickable = true and onClick, so it is the only row
                // that reacts to taps.
                ProfileEditItem(
                    label = "实名认证",
                    clickable = true,
                    onClick = { nav.navigate("certification") },
                    content = { certificationContent(ui) }
                )
            }
        }
    }
}

/**
 * Stacks a label above a content slot. The slot is wrapped in a clickable modifier only when
 * clickable is true and onClick is non-null, so passing onClick alone has no effect.
 */
@Composable
private fun ProfileEditItem(
    label: String,
    clickable: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    ) {
        // 标签
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color(0xFF000401),
            fontSize = 14.sp
        )

        // 内容区域（可点击或不可点击）
        Box(
            modifier = if (clickable && onClick != null) {
                Modifier.clickable { onClick() }
            } else {
                Modifier
            }
        ) {
            content()
        }
    }
}

// 统一文本框样式的子可组合
@Composable
private fun ProfileInfoBox(s: String) {
    // Uses the same 48dp height, background, corner radius and padding as the nickname field, so
    // read-only rows line up with the editable one.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color(0xFFF5F7F9), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(s, color = Color(0xFFA8ACB1), fontSize = 16.sp)
    }
}

/** 选图后直传，成功即换上新头像；点「完成」时随昵称一起保存 */
private suspend fun uploadAvatar(ctx: Context, uri: Uri, model: ProfileEditViewModel) {
    // runCatching turns any exception thrown by the upload into the failure branch and shows a
    // fixed toast. On success, the returned value goes straight to onAvatarChanged, and the avatar
    // preview switches as soon as the model's avatar changes.
    runCatching { DirectUploader.upload(ctx, uri) }
        .onSuccess { model.onAvatarChanged(it) }
        .onFailure { Toast.makeText(ctx, "头像上传失败，请重试", Toast.LENGTH_SHORT).show() }
}

/** 保存成功后提示并返回；失败的提示由 errorMsg 给出 */
private suspend fun saveProfile(model: ProfileEditViewModel, ctx: Context, nav: NavController) {
    // When save() returns false, nothing happens here and the page stays open for another try.
    if (model.save()) {
        Toast.makeText(ctx, "保存成功", Toast.LENGTH_SHORT).show()
        nav.safePopBackStack()
    }
}

@Composable
private fun nicknameContent(ui: ProfileEditUiState, model: ProfileEditViewModel) {
    // The field shows ui.nickname and routes every edit through onNicknameChange. What appears on
    // screen is whatever the model stores, not the raw keystrokes.
    BasicTextField(
        value = ui.nickname,
        onValueChange = model::onNicknameChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color(0xFFF5F7F9), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp),
        textStyle = TextStyle(color = Color(0xFF020202), fontSize = 16.sp),
        cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
        singleLine = true,
        decorationBox = { inner ->
            Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while the nickname is empty, and inner() must
                // still run after it, or the editable text and cursor would not render.
                if (ui.nickname.isEmpty()) Text("请输入昵称", color = Color(0xFFA8ACB1), fontSize = 16.sp)
                inner()
            }
        }
    )
}

@Composable
private fun userIdContent(ui: ProfileEditUiState) = ProfileInfoBox(ui.userId)

@Composable
private fun registerTimeContent(ui: ProfileEditUiState) = ProfileInfoBox(ui.registerDate)

/**
 * Only a certification value of exactly 1 counts as certified. Any other value, including 0 or an
 * unexpected number, shows the uncertified text.
 */
@Composable
private fun certificationContent(ui: ProfileEditUiState) = ProfileInfoBox(if (ui.certification == 1) "已认证" else "未认证")
