/*
 * Turns a wake broadcast into a coroutine flow. A receiver is registered once on the application
 * context, and each ACTION_WAKE broadcast emits its hotword into a shared flow and sends a
 * SWITCH_TO_ASR action to XkVoiceWakeService. startService also ensures the receiver exists, so it
 * works whether or not init ran first. shutdown stops the service and unregisters the receiver,
 * which lets a later call register it again; the registration flag has no synchronization.
 */
package com.GarvoZa.xunhuoapp.voice

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 对外管理入口：负责初始化、启动前台服务、收集唤醒事件
 */
object VoiceWakeManager {

    /**
     * replay=0 plus 8 buffered slots with DROP_OLDEST, so tryEmit never fails; when full, the
     * oldest event is lost.
     */
    private val _wakeEvents = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read-only view; collectors only see events emitted after they subscribe.
     */
    fun wakeEvents(): SharedFlow<String> = _wakeEvents

    private var receiver: BroadcastReceiver? = null
    /**
     * Prevents a second registration; only shutdown resets it.
     */
    private var receiverRegistered = false

    fun init(context: Context) {
        //这里不加载引擎
        Log.i("voice", "VoiceWakeManager init")
        // Uses the application context so the receiver outlives the calling screen, and so
        // shutdown can unregister it on the same context.
        registerReceiverIfNeeded(context.applicationContext)
    }

    /**
     * Only checks the permission; it never requests it.
     */
    fun hasMicPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED


    /** 启动前台服务并订阅事件；幂等 */
    fun startService(ctx: Context) {
        val app = ctx.applicationContext
        val i = Intent(app, XkVoiceWakeService::class.java)
        // From API 26 on, a service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(app, i)
        } else {
            app.startService(i)
        }
        registerReceiverIfNeeded(app)
    }
    private fun registerReceiverIfNeeded(ctx: Context) {
        if (receiverRegistered) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                if (intent?.action == "com.GarvoZa.xunhuoapp.ACTION_WAKE") {
                    // A missing extra falls back to the literal "hotword".
                    val hw = intent.getStringExtra("hotword") ?: "hotword"
                    // With DROP_OLDEST this never suspends or fails, so the result is ignored.
                    _wakeEvents.tryEmit(hw)
                    // 切到 ASR 本地识别文本
                    val i = Intent(ctx, XkVoiceWakeService::class.java).apply {
                        action = "com.GarvoZa.xunhuoapp.voice.SWITCH_TO_ASR"
                    }
                    // ContextCompat falls back to a plain startService below API 26.
                    ContextCompat.startForegroundService(ctx, i)
                }
            }
        }
        val f = IntentFilter("com.GarvoZa.xunhuoapp.ACTION_WAKE")
        if (Build.VERSION.SDK_INT >= 33) {
            // NOT_EXPORTED limits delivery to broadcasts sent by this app.
            ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(receiver, f)
        }
        receiverRegistered = true
    }


    /** 关闭服务 */
    fun shutdown(ctx: Context) {
        val app = ctx.applicationContext
        // runCatching swallows a failure here so that unregistering still runs.
        runCatching { app.stopService(Intent(app, XkVoiceWakeService::class.java)) }
        if (receiverRegistered) {
            runCatching { app.unregisterReceiver(receiver) }
            receiverRegistered = false
            receiver = null
        }
    }
}
