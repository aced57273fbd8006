/*
 * Gates a screen flow on location permission and calls onFinished once the question is settled. If
 * fine or coarse location is already granted, it finishes at once. Otherwise a SharedPreferences
 * flag makes sure the dialog appears only on the first launch without permission. The dialog
 * either starts the runtime request, whose callback finishes, or is cancelled, which also
 * finishes.
 */
package com.GarvoZa.xunhuoapp.main.permissions

import android.Manifest
import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

object LocationPermissionUtils {
    private const val PREFS_NAME = "location_permission_prefs"
    private const val KEY_PROMPT_SHOWN = "location_prompt_shown"

    /**
     * Returns false when the flag has never been written.
     */
    private fun hasShownPrompt(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PROMPT_SHOWN, false)

    private fun markPromptShown(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PROMPT_SHOWN, true)
            .apply()
    }

    /**
     * Either permission is enough, so coarse-only access counts as granted.
     */
    fun hasLocationPermission(ctx: Context): Boolean {
        val finePermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        return (finePermission == android.content.pm.PackageManager.PERMISSION_GRANTED) ||
               (coarse == android.content.pm.PackageManager.PERMISSION_GRANTED)
    }

    @Composable
    fun LocationPermissionGate(onFinished: () -> Unit) {
        val ctx = LocalContext.current
        // Outside a ComponentActivity nothing is shown and onFinished is never called.
        ctx as? ComponentActivity ?: return

        val already = hasLocationPermission(ctx)
        if (already) {
            Log.i("LocationPerm", "already granted")
            // Keyed on Unit, so onFinished runs once when this enters composition, not on every
            // recomposition.
            LaunchedEffect(Unit) { onFinished() }
            return
        }

        // Saveable, so an open dialog stays open across configuration changes.
        var showing by rememberSaveable { mutableStateOf(false) }

        // Ask only once: on later launches finish right away
        LaunchedEffect(Unit) {
            val shown = hasShownPrompt(ctx)
            if (shown) {
                onFinished()
            } else {
                // The flag is written before the dialog shows, so leaving the app without
                // answering still counts as asked.
                markPromptShown(ctx)
                showing = true
            }
        }

        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { _ ->
            onFinished()
            showing = false
        }

        if (showing) {
            LocationPermissionDialog(
                visible = showing,
                onGotoSettings = {
                    launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                },
                onCancel = {
                    showing = false
                    onFinished()
                }
            )
        }
    }
}
