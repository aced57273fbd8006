/*
 * Renders the body of a feedback card: a text field capped at 300 characters with a live counter,
 * followed by a row of image attachments and an add-image tile. All state lives in MutableState
 * objects the caller passes in, so edits made here reach the caller immediately and recompose this
 * UI. Typed text goes to content and deletions go to attachments. Picking images only triggers
 * pickImagesLauncher, and the caller's launcher callback decides what ends up in attachments. The
 * uploading flag is only read here, to block new picks while it is true.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.utils.CornerDeleteBadge

/**
 * Extension on ColumnScope, so it must be called from inside a Column. It adds one inner Column
 * that fills the width, with 16dp padding.
 */
@Composable
internal fun ColumnScope.FeedbackScreenCardContent(
    content: MutableState<String>,
    pickImagesLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    attachments: MutableState<List<String>>,
    uploading: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            val textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )

            // An edit that would push the text past 300 characters is dropped entirely, not
            // truncated. For example, pasting 10 characters at length 295 leaves the text
            // unchanged at 295.
            BasicTextField(
                value = content.value,
                onValueChange = {
                    if (it.length <= 300) content.value = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                textStyle = textStyle,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                decorationBox = rememberFeedbackPlaceholderContent(textStyle, content)
            )

            // Drawn over the field's bottom-right corner by the enclosing Box. It shows "0/300"
            // when empty and can never pass "300/300", because of the length check above.
            Text(
                text = "${content.value.length}/300",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 8.dp, bottom = 6.dp),
                color = Color(0xFF9B9B9B),
                fontSize = 12.sp
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each attachment string is used directly as the Coil image model. Its list position
            // is what the delete badge removes.
            attachments.value.forEachIndexed { index, url ->
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .width(76.dp)
                        .height(70.dp)
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(7.dp))
                ) {
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // Remembered per index. The lambda reads attachments.value when tapped, not
                    // when composed, so it removes from the current list.
                    val deleteAttachment = remember(index) {
                        {
                            // A new list is built and assigned instead of changing the old one, so
                            // the state holder sees a new value and recomposes. For example,
                            // deleting index 1 from [a, b, c] gives [a, c].
                            val newList = attachments.value.toMutableList()
                            newList.removeAt(index)
                            attachments.value = newList
                        }
                    }
                    CornerDeleteBadge(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(0.dp),
                        onClick = deleteAttachment
                    )
                }
            }

            // The add tile shows only while there are fewer than 4 attachments. It hides at 4 and
            // comes back after a deletion.
            if (attachments.value.size < 4) {
                val openPicker = remember(pickImagesLauncher) {
                    {
                        // Taps while uploading.value is true are ignored, so no second pick can
                        // start during an upload.
                        if (!uploading.value) {
                            pickImagesLauncher.launch("image/*")
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clickable(onClick = openPicker),
                    contentAlignment = Alignment.Center
                ) {
                    // FillBounds stretches the drawable to the 80dp square without keeping its
                    // aspect ratio. The clip rounds its corners to 8dp.
                    Image(
                        painter = painterResource(id = R.drawable.ic_feedback_add_image),
                        contentDescription = "upload",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
        }
    }
}
