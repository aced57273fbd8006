/*
 * Builds a certification form screen with Jetpack Compose. CertificationScreen takes its state
 * from a CertificationViewModel and turns each new message into a toast. It then passes the state,
 * the model, the NavController, a coroutine scope and the context to CertificationScreenContent,
 * drawn over a gradient. CertificationInputRow is a labelled single-line field whose text the
 * caller owns; while disabled it greys the text, drops edits and hides the placeholder.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

@Composable
private fun CertificationGradientBackground(content: @Composable BoxScope.() -> Unit) {
    // The four colors sit evenly at 0, 1/3, 2/3 and the full height. Because the last two are both
    // white, the bottom third of the screen is plain white.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    brush =
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFF59D8D1),
                                Color(0xFFD6F1F1),
                                Color.White,
                                Color.White,
                            ),
                        ),
                ),
    ) {
        content()
    }
}

@Composable
fun CertificationScreen(
    nav: NavController,
    model: CertificationViewModel = viewModel(),
) {
    val uiState = model.uiState
    val context = LocalContext.current
    // This scope is tied to the composition, so coroutines that the content launches from it are
    // cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on the message, so a toast shows only when it changes. Null shows nothing, and
    // the same message set twice in a row does not toast again.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { error ->
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    }

    // A transparent Surface lets the gradient drawn inside it show as the background.
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
        CertificationGradientBackground {
            CertificationScreenContent(
                nav = nav,
                uiState = uiState,
                model = model,
                scope = scope,
                context = context,
            )
        }
    }
}

@Composable
internal fun CertificationInputRow(
    label: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    // A 46dp height with a 23dp corner radius, exactly half, gives fully round ends. The 22dp
    // horizontal padding comes before clip and background, so it insets the pill from the screen
    // edges.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .height(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(Color(0xFFF5F7F9)),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes a fixed 100dp, which leaves 78dp for text after the 22dp start
            // padding, so stacked rows line up. The field takes the remaining width through
            // weight(1f).
            Text(
                text = label,
                modifier =
                    Modifier
                        .width(100.dp)
                        .padding(start = 22.dp),
                color = Color(0xFF000401),
                fontSize = 14.sp,
            )
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                val textStyle =
                    TextStyle(
                        color = if (enabled) Color(0xFF333333) else Color(0xFF999999),
                        fontSize = 16.sp,
                    )
                // The field is controlled: it shows only the value passed in, so typed text
                // appears only after the caller feeds the new string back as value.
                BasicTextField(
                    value = value,
                    onValueChange = {
                        if (enabled) {
                            // Edits are forwarded only while enabled, so a disabled row never
                            // changes the caller's state.
                            onValueChange(it)
                        }
                    },
                    enabled = enabled,
                    textStyle = textStyle,
                    cursorBrush = SolidColor(CommonTheme.cursorBrushColor),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        if (value.isEmpty() && enabled) {
                            // The placeholder shows only for an empty, enabled field; a disabled
                            // empty field shows nothing.
                            Text(
                                text = placeholder,
                                color = Color(0xFFA8ACB1),
                                fontSize = 16.sp,
                            )
                        }
                        innerTextField()
                    },
                )
            }
        }
    }
}
