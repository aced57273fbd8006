package com.GarvoZa.xunhuoapp.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.GarvoZa.xunhuoapp.R

/**
 * 语音唤醒前台服务（麦克风类型）：唤醒引擎听到唤醒词时广播 ACTION_WAKE（extra "hotword"），
 * VoiceWakeManager 收到后导航并发来 SWITCH_TO_ASR；SWITCH_TO_WAKE 回到唤醒词监听。
 */
class XkVoiceWakeService : Service(), WakeupEngine.Callback {

    private var engine: WakeupEngine? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        engine = StandInWakeupEngine().also { it.init(this, listOf("嘿，寻火"), this) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start comes through startForegroundService, so each one goes to the foreground.
        startInForeground()
        when (intent?.action) {
            ACTION_SWITCH_TO_ASR -> engine?.stop()
            else -> engine?.start()
        }
        return START_STICKY
    }

    override fun onWake(hotword: String, score: Float) {
        Log.i("voice", "wake: $hotword ($score)")
        sendBroadcast(Intent(ACTION_WAKE).setPackage(packageName).putExtra("hotword", hotword))
    }

    override fun onError(code: Int, msg: String) {
        Log.w("voice", "wake engine error $code: $msg")
    }

    override fun onDestroy() {
        engine?.release()
        engine = null
        super.onDestroy()
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "语音唤醒", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("语音唤醒已开启")
            .setContentText("说“嘿，寻火”唤醒语音助手")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    companion object {
        const val ACTION_WAKE = "com.GarvoZa.xunhuoapp.ACTION_WAKE"
        const val ACTION_SWITCH_TO_ASR = "com.GarvoZa.xunhuoapp.voice.SWITCH_TO_ASR"
        private const val CHANNEL_ID = "voice_wake"
        private const val NOTIFICATION_ID = 1001
    }
}
