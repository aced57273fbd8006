/*
 * Builds the empty-state landing of a chat screen in Jetpack Compose. DefaultLanding tracks the
 * IME bottom inset and hides the greeting and guide card while the keyboard is up. It asks its
 * caller once to load guides, then shows a skeleton, the loaded guides or three built-in
 * questions. Tapping a guide passes that guide's text to onAsk. A bottom row cycles phrases with a
 * typewriter effect and a blinking caret, driven by a coroutine loop in TypingText.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun DefaultLanding(
    guides: List<String>,
    guidesLoading: Boolean,
    nickname: String,
    onLoadGuides: () -> Unit,
    onAsk: (String) -> Unit
) {
    val imeInsets = WindowInsets.ime
    val density = LocalDensity.current
    // Holds whether the keyboard is up, and is written only by the flow collector below; it starts
    // false, so the greeting shows until the first inset reading arrives.
    val keyboardVisible = remember { mutableStateOf(false) }

    // Keyed on Unit, so one collector lives for as long as DefaultLanding stays composed;
    // snapshotFlow emits again whenever the inset state it reads changes, and any bottom inset
    // above zero counts as the keyboard being shown.
    LaunchedEffect(Unit) {
        snapshotFlow { imeInsets.getBottom(density) }
            .distinctUntilChanged()
            .collect { bottom -> keyboardVisible.value = bottom > 0 }
    }

    // Runs once when the landing enters composition, not on each recomposition, so guides are
    // requested once per appearance.
    LaunchedEffect(Unit) {
        onLoadGuides()
    }

    // Loaded guides take priority, even while guidesLoading is still true. With no guides, loading
    // yields an empty list and not-loading yields the three fallback questions; for example,
    // guides empty and guidesLoading false gives three items.
    val displayGuides = if (guides.isNotEmpty()) {
        guides
    } else if (guidesLoading) {
        emptyList()
    } else {
        listOf("开山路有什么技巧？", "怎么开车才更省油耗？", "卡车司机新手上路需要注意些什么？")
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(24.dp))

        // While the keyboard is up, only the spacers and the typing row stay, which keeps the
        // input area free.
        if (!keyboardVisible.value) {
            GreetingBlock(nickname)
            Spacer(modifier = Modifier.height(26.dp))

            // Loading is checked first, so the skeleton replaces the card even when guides are
            // already non-empty during a reload.
            if (guidesLoading) {
                GuideListSkeleton()
            } else if (displayGuides.isNotEmpty()) {
                ExpandingGuideCard(guides = displayGuides, onClickGuide = onAsk)
            }
        }

        // Takes all leftover height, which pins the typing row to the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With these delays, typing a three-character phrase takes 3 × 90 = 270 ms, then holds
            // 900 ms, deletes in 4 steps of 55 ms, and waits 300 ms before the next phrase.
            TypingText(
                phrases = listOf("查车型", "查附近加油站", "查高速过路费"),
                color = Color(0xFF000401),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                typeDelayMs = 90L,
                deleteDelayMs = 55L,
                holdAfterTypeMs = 900L,
                holdAfterDeleteMs = 300L
            )
            Text(
                text = " 跟我说就对了",
                color = Color(0xFF515055),
                fontSize = 20.sp
            )
        }
    }
}

@Composable
private fun ExpandingGuideCard(
    guides: List<String>,
    onClickGuide: (String) -> Unit
) {
    // Starts false and flips to true only inside the effect after the first composition, so
    // AnimatedVisibility sees a false-to-true change and plays its 220 ms fade-and-expand instead
    // of appearing at once.
    val shown = remember { mutableStateOf(false) }
    // Re-keyed on guides, so a new list re-runs the check and an empty list hides the card again.
    LaunchedEffect(guides) {
        shown.value = guides.isNotEmpty()
    }

    AnimatedVisibility(
        visible = shown.value,
        enter = fadeIn(animationSpec = tween(220), initialAlpha = 0f) +
                expandVertically(animationSpec = tween(220), expandFrom = Alignment.Top)
    ) {
        GuideListCard(guides, onClickGuide)
    }
}

@Composable
private fun GuideListCard(
    guides: List<String>,
    onClickGuide: (String) -> Unit
) {
    // The top-start corner is square and the other three are rounded by 21 dp.
    val cardShape = RoundedCornerShape(0.dp, 21.dp, 21.dp, 21.dp)
    val gradient = Brush.horizontalGradient(
        0f to Color(0xFFF8FCFB),
        1f to Color(0xFFEAF4F3)
    )
    // The Surface itself is transparent; the gradient and the white border are drawn by the inner
    // Column using the same shape. The shadow comes from ShadowExt's dropShadow, which also
    // receives that shape.
    androidx.compose.material3.Surface(
        color = Color.Transparent,
        shape = cardShape,
        modifier = with(ShadowExt) { Modifier
                .fillMaxWidth()
                .wrapContentHeight().dropShadow(
            Color(0xFFD0D3D5),
            0.5f,
            12f,
            1f,
            0f,
            0f,
            cardShape
        ) }
    ) {
        Column(
            modifier = Modifier
                .background(gradient, cardShape)
                .border(1.dp, Color.White, cardShape)
                .padding(horizontal = 12.dp, vertical = 16.dp)
        ) {
            Text(
                text = "大家都在问",
                color = Color(0xFF000401),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                modifier = Modifier.padding(start = 7.dp)
            )
            Spacer(modifier = Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Icons repeat every three rows: indexes 0 and 3 get ic_card_road, 1 and 4 get
                // ic_card_oil, and 2 and 5 get ic_card_cr.
                guides.forEachIndexed { index, guide ->
                    val icon = when (index % 3) {
                        0 -> R.drawable.ic_card_road
                        1 -> R.drawable.ic_card_oil
                        else -> R.drawable.ic_card_cr
                    }
                    GuideListItem(
                        text = guide,
                        onClick = { onClickGuide(guide) },
                        icon = icon
                    )
                }
            }
        }
    }
}

@Composable
private fun GreetingBlock(nickname: String) {
    // The hour is read once and remembered, so the greeting does not change if the screen stays
    // open across a boundary such as 12:00.
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    // For example, hour 11 falls in 5..11 and hour 12 in 12..17, while 18 through 23 and 0 through
    // 4 fall through to the else branch.
    val base = when (hour) {
        in 5..11 -> "上午好"
        in 12..17 -> "下午好"
        else -> "晚上好"
    }
    val suffix = when {
        // A blank nickname, including one made only of spaces, adds no suffix, so no trailing
        // comma is shown.
        nickname.isBlank() -> ""
        else -> "，$nickname"
    }
    val greeting = base + suffix
    // The first colour stops at 0.0, the next two sit at 0.25 and 0.62, and the same colour fills
    // the span from 0.62 to 1.0.
    val gradient = Brush.horizontalGradient(
        0.0f to Color(0xFF000401),
        0.25f to Color(0xFFF6AC51),
        0.62f to Color(0xFF3FC5BE),
        1.0f to Color(0xFF3FC5BE)
    )
    Column(modifier = Modifier.padding(start = 12.dp)) {
        Text(
            text = greeting,
            color = Color(0xFF000401),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 30.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "我是您的小卡AI数字人助手",
            style = TextStyle(
                brush = gradient,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp
            )
        )
    }
}

@Composable
private fun GuideListItem(
    text: String,
    onClick: () -> Unit,
    icon: Int = R.drawable.ic_card_road
) {
    val itemShape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .background(Color.White, itemShape)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(id = icon), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(7.dp))
        // weight(1f) lets long guide text wrap and take the middle space, while the trailing arrow
        // keeps its 18 dp.
        Text(
            text = text,
            color = Color(0xFF323232),
            fontSize = 15.sp,
            lineHeight = 23.sp,
            modifier = Modifier.weight(1f)
        )
        Box(
            modifier = Modifier.size(18.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(painter = painterResource(id = R.drawable.ic_handle_left), contentDescription = null, modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun TypingText(
    phrases: List<String>,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    typeDelayMs: Long = 100L,
    deleteDelayMs: Long = 60L,
    holdAfterTypeMs: Long = 800L,
    holdAfterDeleteMs: Long = 300L
) {
    val shown = remember { mutableStateOf("") }
    // Survives restarts of the effect, so a change to phrases continues from the current index;
    // the modulo below keeps it inside the new size.
    val index = remember { mutableStateOf(0) }
    // Keyed on phrases, so a new list cancels the running loop and starts again. An empty list
    // skips the loop, and shown keeps its last value.
    LaunchedEffect(phrases) {
        while (phrases.isNotEmpty()) {
            val current = phrases[index.value % phrases.size]
            // Reveals one more character each step; for "查车型", shown goes through 1, 2 and 3
            // characters, with a typeDelayMs pause after each.
            for (i in 1..current.length) {
                shown.value = current.substring(0, i)
                delay(typeDelayMs)
            }
            delay(holdAfterTypeMs)
            // Counts down to 0 inclusive, so the empty string is shown for one deleteDelayMs
            // before the hold; this takes length + 1 steps.
            for (i in current.length downTo 0) {
                shown.value = current.substring(0, i)
                delay(deleteDelayMs)
            }
            delay(holdAfterDeleteMs)
            // Wraps to 0 after the last phrase, so the cycle never ends while the effect is
            // active.
            index.value = (index.value + 1) % phrases.size
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = shown.value,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight
        )
        val transition = rememberInfiniteTransition(label = "caretBlink")
        // Fades from 1 to 0 over 500 ms and back in reverse, so one blink lasts one second.
        val alpha = transition.animateFloat(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse),
            label = "caretAlpha"
        )
        Box(
            modifier = Modifier
                .padding(start = 2.dp)
                .width(2.dp)
                .height(with(LocalDensity.current) { fontSize.toDp() } * 1f)
                .alpha(alpha.value)
                .background(Color(0xFFBABEC3), shape = RoundedCornerShape(1.dp))
        )
    }
}

@Composable
private fun GuideListSkeleton() {
    val shape = RoundedCornerShape(0.dp, 18.dp, 18.dp, 18.dp)
    androidx.compose.material3.Surface(
        color = Color.White,
        shape = shape,
        modifier = with(ShadowExt) { Modifier
                .fillMaxWidth()
                .wrapContentHeight().dropShadow(
            Color(0xFFD0D3D5),
            0.5f,
            12f,
            1f,
            0f,
            0f,
            shape
        ) }
    ) {
    }
}
