/*
 * Handles a hold-to-record voice gesture. The first press stores its height and either starts
 * recording or raises the microphone rationale. Each later pointer event then reports drag
 * distance to the view model until release finishes recording.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.core.content.ContextCompat

suspend fun AwaitPointerEventScope.awaitVoiceRecord(
    context: Context,
    vm: ChatViewModel,
    pressStartY: MutableState<Float?>,
    showMicRationale: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    pressStartY.value = down.position.y
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        vm.startVoiceRecord(context)
    } else {
        showMicRationale.value = true
    }
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        // The offset is current height minus press height, so dragging up gives a negative value,
        // e.g. pressed at 800 and now at 650 gives -150.
        pressStartY.value?.let { startY -> vm.updateVoiceDrag(change.position.y - startY) }
        if (change.changedToUp() || !change.pressed) {
            vm.finishVoiceRecord()
            pressStartY.value = null
            change.consume()
            break
        }
        change.consume()
    }
}
