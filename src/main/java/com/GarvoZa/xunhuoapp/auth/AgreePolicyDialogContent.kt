/*
 * Renders the body of the service-agreement dialog as a composable that callers invoke like a
 * function. One annotated paragraph tags the two agreement phrases with a "policy" string
 * annotation; each phrase appears twice. A ClickableText reads the annotation at the tapped
 * character and navigates the host NavController to a protocol route. The two buttons only forward
 * to the caller's onAgree and onDismiss, so closing the dialog or recording consent happens
 * outside this class.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/**
 * 协议确认弹窗内容：「服务协议」标题、说明（带可点击用户协议/隐私政策）、同意并继续 / 暂不同意；点协议链接导航到协议页（hostNav.navigate("protocol/1" 或 "protocol/2")）。
 */
class AgreePolicyDialogContent(
    private val hostNav: NavController,
    private val onAgree: () -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * Declaring invoke as an operator lets an instance be called as content() inside a dialog's
     * composable content.
     */
    @Composable
    operator fun invoke() {
        val paddingH = 23.dp
        val paddingV = 23.dp
        val annotatedDesc = buildAnnotatedString {
            // The ParagraphStyle wraps every span so the 20.sp line height applies to the whole
            // paragraph, and the TextStyle below repeats it.
            withStyle(ParagraphStyle(lineHeight = 20.sp)) {
                withStyle(SpanStyle(color = Color(0xFF7E7E7E), fontSize = 13.sp)) {
                    append("请你务必认真阅读、充分理解")
                }
                // Every character appended before the matching pop() gets tag "policy" and item
                // "user". Each push needs its pop, or the annotation would run on over the gray
                // text after it and make that text clickable too.
                pushStringAnnotation("policy", "user")
                withStyle(SpanStyle(color = Color(0xFF3FC5BE), fontSize = 13.sp, fontWeight = FontWeight.Medium)) {
                    append("《用户协议》")
                }
                pop()
                withStyle(SpanStyle(color = Color(0xFF7E7E7E), fontSize = 13.sp)) {
                    append("和")
                }
                // This has the same push/pop pairing as above, but with item "privacy" so the tap
                // handler can tell the two links apart.
                pushStringAnnotation("policy", "privacy")
                withStyle(SpanStyle(color = Color(0xFF3FC5BE), fontSize = 13.sp, fontWeight = FontWeight.Medium)) {
                    append("《隐私政策》")
                }
                pop()
                withStyle(SpanStyle(color = Color(0xFF7E7E7E), fontSize = 13.sp)) {
                    append("各条款。包括但不限于：为了向你提供数据，分享等服务所获取的权限信息。你可以阅读")
                }
                // The second mention of each phrase carries the same tag and item as the first, so
                // tapping either copy leads to the same page.
                pushStringAnnotation("policy", "user")
                withStyle(SpanStyle(color = Color(0xFF3FC5BE), fontSize = 13.sp, fontWeight = FontWeight.Medium)) {
                    append("《用户协议》")
                }
                pop()
                withStyle(SpanStyle(color = Color(0xFF7E7E7E), fontSize = 13.sp)) {
                    append("和")
                }
                pushStringAnnotation("policy", "privacy")
                withStyle(SpanStyle(color = Color(0xFF3FC5BE), fontSize = 13.sp, fontWeight = FontWeight.Medium)) {
                    append("《隐私政策》")
                }
                pop()
                withStyle(SpanStyle(color = Color(0xFF7E7E7E), fontSize = 13.sp)) {
                    append("了解详细信息")
                }
            }
        }
        // After 23dp of padding on every side, the width is held between 280dp and 320dp, whatever
        // width the dialog window offers.
        Column(
            modifier = Modifier
                .padding(horizontal = paddingH, vertical = paddingV)
                .widthIn(min = 280.dp, max = 320.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("服务协议", color = Color(0xFF222222), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            ClickableText(
                text = annotatedDesc,
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = Color(0xFF7E7E7E),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                onClick = remember(annotatedDesc, hostNav) {
                    { offset ->
                        val i = annotatedDesc.getStringAnnotations("policy", offset, offset).firstOrNull()
                        // "user" goes to protocol/2 and "privacy" goes to protocol/1. A null or
                        // any other item falls into the else branch, so taps on plain text do
                        // nothing.
                        when (i?.item) {
                            "user" -> hostNav.navigate("protocol/2")
                            "privacy" -> hostNav.navigate("protocol/1")
                            else -> Unit
                        }
                    }
                }
            )
            Spacer(Modifier.height(16.dp))
            PrimaryButtonImage(
                text = "同意并继续",
                enabled = true,
                height = 44.dp,
                onClick = onAgree
            )
            Spacer(Modifier.height(8.dp))
            SecondaryGrayButton(
                text = "暂不同意",
                height = 44.dp,
                onClick = onDismiss
            )
        }
    }
}
