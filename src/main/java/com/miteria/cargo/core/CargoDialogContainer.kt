/*
 * Renders the dialog queue held in CargoDialogManager as Compose dialogs. The composable collects
 * the manager's dialogs flow, draws one Dialog per entry, and calls back into the manager to
 * remove an entry by its id when it closes. That flow is the only state it reads, so a dialog
 * stays on screen exactly as long as the manager keeps it in the list.
 */
package com.miteria.cargo.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows every dialog queued in [CargoDialogManager], in the order they were shown (the latest on
 * top); custom content takes the place of the whole card. A back press or an outside tap
 * dismisses a dialog only where its data allows it; with autoDismiss the buttons close it as well
 * as running their callbacks.
 */
@Composable
fun CargoDialogContainer() {
    // collectAsState recomposes this function whenever the manager publishes a new list, so
    // showing or dismissing a dialog elsewhere updates the screen here.
    val dialogs by CargoDialogManager.dialogs.collectAsState()
    dialogs.forEach { data ->
        val close = { CargoDialogManager.dismiss(data.id) }
        // onDismissRequest fires only for the back press or outside tap that DialogProperties
        // permit; it removes the entry and then runs onDismiss, so those gestures act like a
        // cancel.
        Dialog(
            onDismissRequest = { close(); data.onDismiss() },
            properties = DialogProperties(
                dismissOnBackPress = data.dismissOnBackPress,
                dismissOnClickOutside = data.dismissOnClickOutside
            )
        ) {
            val custom = data.customContent
            // With customContent set, the title, message and buttons below are not drawn, and the
            // custom content gets no close callback from here.
            if (custom != null) custom() else Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(data.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF222222))
                Text(
                    data.message,
                    modifier = Modifier.padding(top = 12.dp),
                    fontSize = 15.sp,
                    color = Color(0xFF555555)
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    if (data.showCancelButton) {
                        // Without autoDismiss the entry stays queued after the callback runs,
                        // until something calls dismiss with its id.
                        TextButton(onClick = { if (data.autoDismiss) close(); data.onDismiss() }) {
                            Text(data.dismissText, color = Color(0xFF666666))
                        }
                    }
                    // Confirm follows the same order: close first when autoDismiss is set, then
                    // onConfirm. The confirm button is always shown; the cancel button only with
                    // showCancelButton.
                    TextButton(onClick = { if (data.autoDismiss) close(); data.onConfirm() }) {
                        Text(data.confirmText, color = Color(0xFF1677FF))
                    }
                }
            }
        }
    }
}
