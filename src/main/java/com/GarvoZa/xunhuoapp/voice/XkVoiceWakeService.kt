/*
 * The service owns one wake engine and at most one conversation loop. A wake detection is only
 * broadcast. The app then sends SWITCH_TO_ASR, which stops the engine and runs listenOnce and then
 * VoiceSmartOrchestrator.ask, waiting for each answer to finish before recording again.
 * SWITCH_TO_WAKE cancels that loop, stops any recording and the current answer, and restarts the
 * engine. asrJob, recorder and engine are shared by these paths and are used on the main thread.
 */
package com.GarvoZa.xunhuoapp.voice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.ServerHost
import com.GarvoZa.xunhuoapp.api.chat.TextToVoiceStreamRepository
import com.GarvoZa.xunhuoapp.api.util.TencentAsrRepository
import com.GarvoZa.xunhuoapp.page.chat.TtsAudioPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 语音唤醒前台服务（麦克风类型）：唤醒引擎听到唤醒词时广播 ACTION_WAKE（extra "hotword"），
 * VoiceWakeManager 收到后导航并发来 SWITCH_TO_ASR：停止唤醒监听，逐句录音识别，识别文本交给
 * VoiceSmartOrchestrator.ask（播放语音回答或执行 xk:// 脚本），一轮结束后再听下一句；
 * SWITCH_TO_WAKE 结束对话，回到唤醒词监听。
 */
class XkVoiceWakeService : Service(), WakeupEngine.Callback {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Main.immediate keeps
     * field access on the main thread; only recognition moves to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val asr = TencentAsrRepository()
    private var engine: WakeupEngine? = null
    /**
     * An active asrJob means a conversation is running. Both onStartCommand and isStillActive test
     * it.
     */
    private var asrJob: Job? = null
    /**
     * Kept in a field so startWake and onDestroy can stop a recording mid-sentence.
     */
    private var recorder: MediaRecorder? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val base = ServerHost.url("https://api.chat-service.example/app/")
        VoiceSmartOrchestrator.init(base, scope, TtsAudioPlayer(TextToVoiceStreamRepository(base), scope))
        // The engine is set up here but started only from onStartCommand.
        engine = StandInWakeupEngine().also { it.init(this, listOf("嘿，寻火"), this) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start comes through startForegroundService, so each one goes to the foreground.
        startInForeground()
        when (intent?.action) {
            ACTION_SWITCH_TO_ASR -> startAsr()
            ACTION_SWITCH_TO_WAKE -> startWake()
            // A plain start (VoiceWakeHost on home) leaves a running conversation alone.
            else -> if (asrJob?.isActive != true) engine?.start()
        }
        // With START_STICKY the system may restart the service with a null intent. That intent
        // falls into the else branch and resumes wake listening.
        return START_STICKY
    }

    override fun onWake(hotword: String, score: Float) {
        Log.i("voice", "wake: $hotword ($score)")
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(Intent(ACTION_WAKE).setPackage(packageName).putExtra("hotword", hotword))
    }

    override fun onError(code: Int, msg: String) {
        Log.w("voice", "wake engine error $code: $msg")
    }

    override fun onDestroy() {
        // Teardown order: stop the loop and the microphone, drop the current answer, release the
        // engine, and only then cancel the scope they run in.
        asrJob?.cancel()
        stopRecorder()
        VoiceSmartOrchestrator.cancelCurrent("service destroyed")
        engine?.release()
        engine = null
        scope.cancel()
        super.onDestroy()
    }

    private fun startWake() {
        asrJob?.cancel()
        asrJob = null
        stopRecorder()
        VoiceSmartOrchestrator.cancelCurrent("back to wake word")
        // The session is cleared here and set up again by ensureSession when the next conversation
        // starts.
        VoiceSmartOrchestrator.clearSession()
        engine?.start()
    }

    private fun startAsr() {
        // The engine is stopped before the guard. So a repeated SWITCH_TO_ASR keeps wake listening
        // off without starting a second loop.
        engine?.stop()
        if (asrJob?.isActive == true) return
        VoiceSmartOrchestrator.ensureSession()
        asrJob = scope.launch {
            while (isActive) {
                // A null result (the recorder failed or no text was recognised) just loops back to
                // record again.
                val text = listenOnce() ?: continue
                Log.i("voice", "asr: $text")
                // Suspends until the orchestrator calls onFinished. The isActive check keeps a
                // late or repeated callback from resuming twice, and cancelling asrJob ends the
                // wait.
                suspendCancellableCoroutine { done ->
                    VoiceSmartOrchestrator.ask(
                        this@XkVoiceWakeService, text,
                        isStillActive = { asrJob?.isActive == true },
                        onFinished = { if (done.isActive) done.resume(Unit) },
                    )
                }
            }
        }
    }

    /** Records one sentence (until a pause after speech, or [MAX_SENTENCE_MS]) and returns its text. */
    private suspend fun listenOnce(): String? {
        val file = utteranceFile(this)
        val started = runCatching {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        }.onFailure { Log.e("voice", "recorder failed", it) }.isSuccess
        // If the recorder failed, the 1 s delay keeps the loop in startAsr from retrying at full
        // speed.
        if (!started) {
            stopRecorder()
            delay(1_000L)
            return null
        }
        val start = SystemClock.elapsedRealtime()
        // lastVoice stays 0 until a sample passes VOICE_AMPLITUDE, so silence before any speech
        // never triggers the pause rule.
        var lastVoice = 0L
        while (true) {
            delay(100L)
            val now = SystemClock.elapsedRealtime()
            // maxAmplitude returns the peak since the previous call, so each read covers the last
            // 100 ms.
            if ((recorder?.maxAmplitude ?: 0) > VOICE_AMPLITUDE) lastVoice = now
            // && binds tighter than ||. Example: speech is last heard 3.0 s in, then it is quiet.
            // At 4.3 s, now - lastVoice is 1300 > 1200, so the loop ends. With no speech at all,
            // it ends just after 8 s.
            if (lastVoice > 0 && now - lastVoice > PAUSE_MS || now - start > MAX_SENTENCE_MS) break
        }
        // The recorder is stopped before recognition, so the file is complete when it is read.
        stopRecorder()
        return withContext(Dispatchers.IO) {
            // The file is deleted whatever the result. A failed or blank recognition becomes null.
            asr.recognizeFileBlocking(file).also { file.delete() }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
        }
    }

    private fun stopRecorder() {
        // stop can throw, for example when nothing was recorded, so it is wrapped; release runs
        // either way.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every start. Creating a channel that already exists does nothing.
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
        const val ACTION_SWITCH_TO_WAKE = "com.GarvoZa.xunhuoapp.voice.SWITCH_TO_WAKE"
        private const val CHANNEL_ID = "voice_wake"
        private const val NOTIFICATION_ID = 1001
        private const val VOICE_AMPLITUDE = 2_000
        private const val PAUSE_MS = 1_200L
        private const val MAX_SENTENCE_MS = 8_000L

        /** Where each sentence is recorded before it is recognised. */
        fun utteranceFile(context: Context) = File(context.cacheDir, "voice_wake_sentence.m4a")
    }
}
