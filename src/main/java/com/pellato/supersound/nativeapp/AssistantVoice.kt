/*
 * Records a spoken request from the microphone, runs an offline wake listener, and speaks replies
 * through the platform text-to-speech engine, with SuperSoundSpeech as a fallback voice. Each
 * activity has a revision counter that is bumped when it starts or is cancelled. Late callbacks
 * from the capture thread, the engine or timers compare against that counter and do nothing once
 * it has moved on. Capture runs on a single worker thread and posts its results to the main
 * looper. Starting a capture stops wake first, cancel stops all three activities, and destroy also
 * shuts down the worker, the coroutine scope and the engine.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import com.syvoza.voice.OfflineSpeechPolicy
import com.syvoza.voice.SuperSoundSpeech

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class AssistantVoice(val context: Context, private val audio: AudioCoordinator) {
    /**
     * Worker-thread results and engine callbacks are posted through this handler, so shared state
     * is changed on the main thread.
     */
    val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Identifies the current TextToSpeech instance, so the init callback of an engine that has
     * been discarded cannot mark the engine ready.
     */
    private var engineRevision = 0L
    private var speechRevision = 0L

    /**
     * Volatile because the capture thread reads it in its loop while the main thread increments
     * it.
     */
    @Volatile
    private var recordRevision = 0L
    private var wakeRevision = 0L
    /**
     * Holds a deferred say() until the engine finishes initialising.
     */
    private var pendingSpeech: (() -> Unit)? = null
    private var finishSpeech: (() -> Unit)? = null
    private var failSpeech: ((String) -> Unit)? = null
    /**
     * Ensures endConversation is called once for each successful startConversation.
     */
    private var ownsAudio = false
    /**
     * While the current time is before this value, or before the per-language entry below, the
     * system engine is skipped. 300_000 ms is five minutes.
     */
    private var systemEngineRetryAt = 0L
    private val systemVoiceRetryAt = mutableMapOf<String, Long>()
    private val systemSpeechRetryDelay = 300_000L
    /**
     * True while the fallback owns the current utterance. System engine callbacks check it and
     * stay silent.
     */
    private var bundledSpeech = false
    private var speechPreparation: Job? = null
    private val speechScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One thread with a queue of one. A newer request evicts an older request still waiting in the
     * queue, so at most one capture waits behind the running one.
     */
    private val captureWorker = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(1),
        ThreadFactory { task -> Thread(task, "supersound-assistant-capture") },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    @Volatile
    private var recorder: AudioRecord? = null

    @Volatile
    private var recording = false
    private val localWake = OfflineWake(context)

    fun capture(
        valid: () -> Boolean,
        started: () -> Unit,
        done: (ByteArray?) -> Unit,
        error: (String) -> Unit,
    ) {
        // Wake is stopped and any earlier capture is invalidated before the conversation audio is
        // claimed.
        stopWake()
        cancelCapture()
        if (!valid()) return
        try {
            audio.startConversation()
            ownsAudio = true
        } catch (_: Exception) {
            error("麦克风启动失败，请重试")
            return
        }
        recordRevision += 1
        val revision = recordRevision
        recording = true
        captureWorker.execute {
            // The task may start after a newer capture or cancel, so it checks again before
            // opening the microphone. A caller gone stale while this capture is current still has
            // its recording state and audio conversation released.
            if (revision != recordRevision || !valid()) {
                main.post { if (revision == recordRevision) { recording = false; releaseAudio() } }
                return@execute
            }
            val pcm = ByteArrayOutputStream()
            // Limits are counted in 16 kHz mono samples.
            val max = 156_800
            val silence = 14_400
            var captured = 0
            var quiet = 0
            var speech = 0
            var failure: String? = null
            var timeout = false
            var record: AudioRecord? = null
            try {
                // 3200 bytes of 16-bit samples is 1600 samples, or 0.1 s.
                val minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(3200)
                val nextRecord = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minimum,
                )
                record = nextRecord
                // A failed check throws IllegalStateException, which the catch below turns into
                // the start-failure message.
                check(nextRecord.state == AudioRecord.STATE_INITIALIZED)
                nextRecord.startRecording()
                check(nextRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                // The recorder is published only if this capture is still current, so that
                // finishCapture or cancelCapture can stop it.
                main.post {
                    if (revision == recordRevision && valid()) {
                        recorder = nextRecord
                        started()
                    }
                }
                // 800 samples is a 50 ms chunk. Each read is capped at the samples left, so
                // captured never exceeds max.
                val data = ShortArray(800)
                while (recording && revision == recordRevision && valid() && captured < max) {
                    val count = nextRecord.read(data, 0, minOf(data.size, max - captured))
                    // A negative count is an error code. It counts as a failure only while
                    // recording is still set, so a stop requested by finishCapture ends quietly.
                    if (count < 0) {
                        if (recording) failure = "麦克风录音已中断，请重新开始"
                        break
                    }
                    if (count == 0) continue
                    var sum = 0.0
                    for (index in 0 until count) {
                        val value = data[index]
                        sum += value.toDouble() * value
                        // Each sample is written little-endian, low byte first.
                        pcm.write(value.toInt() and 0xFF)
                        pcm.write(value.toInt() shr 8 and 0xFF)
                    }
                    captured += count
                    // The chunk's RMS level is compared to 653. For example, 800 samples all at
                    // ±700 give an RMS of 700, so the chunk counts as speech. Quiet is counted
                    // only after speech has begun, and any loud chunk resets it.
                    val level = sqrt(sum / count)
                    if (level >= 653.0) {
                        speech += count
                        quiet = 0
                    } else if (speech > 0) {
                        quiet += count
                    }
                    // Ends once at least 3200 samples (0.2 s) of speech have been heard, followed
                    // by 0.9 s of quiet.
                    if (speech >= 3200 && quiet >= silence) break
                    // After 128_000 samples (8 s) with under 0.2 s of speech, the capture ends as
                    // a timeout and done receives null.
                    if (captured >= 128_000 && speech < 3200) {
                        timeout = true
                        break
                    }
                }
            } catch (_: Exception) {
                if (recording) failure = "麦克风启动失败，请重试"
            } finally {
                try {
                    record?.stop()
                } catch (_: Exception) {
                }
                record?.release()
                // Only the current revision reports back. Audio is released before valid() is
                // checked, so a stale caller still frees the conversation but gets no callback.
                // Reaching max without silence still delivers the PCM.
                main.post {
                    if (revision != recordRevision) return@post
                    recorder = null
                    recording = false
                    releaseAudio()
                    if (!valid()) return@post
                    val message = failure
                    when {
                        message != null -> error(message)
                        else -> done(if (timeout) null else pcm.toByteArray())
                    }
                }
            }
        }
    }

    /**
     * Clearing recording ends the loop at its next check. The worker's finally block then delivers
     * the captured bytes through done.
     */
    fun finishCapture() {
        recording = false
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
    }

    private fun releaseAudio() {
        if (ownsAudio) {
            ownsAudio = false
            audio.endConversation()
        }
    }

    /**
     * Bumping the revision makes the worker's final post return early, so neither done nor error
     * is called. The audio conversation is released here instead.
     */
    private fun cancelCapture() {
        recordRevision += 1
        recording = false
        val active = recorder
        recorder = null
        try {
            active?.stop()
        } catch (_: Exception) {
        }
        releaseAudio()
    }

    fun stopWake() {
        wakeRevision += 1
        localWake.stop()
    }

    /**
     * Stops any earlier listener first, so only one wake listener runs at a time.
     */
    fun wake(words: List<String>, valid: () -> Boolean, started: () -> Unit, awakened: () -> Unit, error: (String) -> Unit) {
        stopWake()
        if (!valid()) return
        localWake.start(valid, started, awakened, error)
    }

    /**
     * Bumping speechRevision and clearing finishSpeech makes every callback and timer of the
     * previous speak fail speakActive.
     */
    private fun stopSpeech() {
        speechRevision += 1
        pendingSpeech = null
        finishSpeech = null
        failSpeech = null
        tts?.stop()
        speechPreparation?.cancel()
        speechPreparation = null
        if (bundledSpeech) {
            bundledSpeech = false
            SuperSoundSpeech.stop()
        }
    }

    /**
     * The system engine is tried unless its retry window is open. The fallback is used when the
     * language or voice is unavailable, when speak or engine init fails, or when nothing starts
     * within 5 s. Success or failure reaches the caller once, through speakComplete.
     */
    fun speak(text: String, volume: Float, valid: () -> Boolean, done: () -> Unit, error: (String) -> Unit) {
        stopSpeech()
        if (!valid()) return
        val token = speechRevision
        // For example, "你好" contains U+4F60, which is in the CJK range, so it is spoken as
        // zh-Hans, while "hello" is spoken as en.
        val language = if (NativeLocale.code == "vi") {
            "vi"
        } else {
            if (text.any { it.code in 0x4E00..0x9FFF }) "zh-Hans" else "en"
        }
        val locale = when (language) {
            "vi" -> Locale.forLanguageTag("vi-VN")
            "zh-Hans" -> Locale.SIMPLIFIED_CHINESE
            else -> Locale.US
        }
        var started = false
        finishSpeech = done
        failSpeech = error
        // With extendRetry true, the system voice for this language is skipped for five minutes.
        // Passing false avoids extending a window that is already open.
        fun speakFallback(extendRetry: Boolean = true) {
            if (!speakActive(token, valid) || bundledSpeech) return
            if (!OfflineSpeechPolicy.supported(language)) {
                speakComplete(false, valid, token)
                return
            }
            if (extendRetry) systemVoiceRetryAt[language] = SystemClock.elapsedRealtime() + systemSpeechRetryDelay
            pendingSpeech = null
            tts?.stop()
            bundledSpeech = true
            val utterance = "native-assistant-${UUID.randomUUID()}"
            // The lambda reports whether the IO job is still active, so stopSpeech's cancel can
            // abort the download.
            speechPreparation = speechScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        val job = coroutineContext[Job]
                        SuperSoundSpeech.prepareDownload(context.applicationContext, language) { job?.isActive == true }
                    }
                    // A newer speak or stopSpeech may have happened during the download.
                    if (!speakActive(token, valid) || !bundledSpeech) return@launch
                    SuperSoundSpeech.speakPrepared(context, utterance, language, text, volume)
                    // Polls every 100 ms on the main thread. A different id means another
                    // utterance took over, which counts as a failure.
                    fun poll() {
                        if (!speakActive(token, valid) || !bundledSpeech) return
                        val status = JSONObject(SuperSoundSpeech.poll())
                        if (status.optString("id") != utterance) {
                            speakComplete(false, valid, token)
                            return
                        }
                        when (status.optString("state")) {
                            "done" -> speakComplete(true, valid, token)
                            "error", "cancelled" -> speakComplete(false, valid, token)
                            else -> main.postDelayed(::poll, 100L)
                        }
                    }
                    poll()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    speakComplete(false, valid, token)
                }
            }
        }
        val now = SystemClock.elapsedRealtime()
        if (now < systemEngineRetryAt || now < (systemVoiceRetryAt[language] ?: 0L)) {
            speakFallback(false)
            return
        }
        // Every failure on the system path falls through to speakFallback.
        fun say() {
            if (!speakActive(token, valid) || bundledSpeech) return
            val speech = tts
            if (speech == null) {
                speakFallback()
                return
            }
            try {
                if (speech.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
                    speakFallback()
                    return
                }
                val voice = SuperSoundSpeech.installedVoice(speech, locale)
                if (voice == null || speech.setVoice(voice) != TextToSpeech.SUCCESS) {
                    speakFallback()
                    return
                }
                val utterance = "assistant-$token"
                speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // Setting started stops the 5 s watchdog from switching to the fallback.
                    override fun onStart(id: String?) { main.post { if (id == utterance && speakActive(token, valid) && !bundledSpeech) started = true } }
                    override fun onDone(id: String?) { main.post { if (id == utterance && !bundledSpeech) speakComplete(true, valid, token) } }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) { main.post { if (id == utterance) speakFallback() } }
                })
                val options = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
                // speak returns ERROR (-1) on failure, which is below SUCCESS (0).
                if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, options, utterance) < TextToSpeech.SUCCESS) speakFallback()
            } catch (_: RuntimeException) {
                speakFallback()
            }
        }
        // If an engine is already initialising, only pendingSpeech is replaced, and the init
        // callback runs the newest say.
        if (ttsReady) say() else {
            pendingSpeech = ::say
            if (tts == null) {
                try {
                    // With no text-to-speech service installed, the engine retry window opens and
                    // the fallback is used at once.
                    val services = context.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                    if (services.isEmpty()) {
                        systemEngineRetryAt = SystemClock.elapsedRealtime() + systemSpeechRetryDelay
                        speakFallback()
                        return
                    }
                    val revision = ++engineRevision
                    tts = TextToSpeech(context.applicationContext) { status ->
                        main.post {
                            if (revision != engineRevision) return@post
                            ttsReady = status == TextToSpeech.SUCCESS
                            val deferred = pendingSpeech
                            pendingSpeech = null
                            // On init failure the deferred say still runs. With tts now null, it
                            // goes straight to the fallback.
                            if (ttsReady) deferred?.invoke() else {
                                tts?.shutdown()
                                tts = null
                                engineRevision += 1
                                systemEngineRetryAt = SystemClock.elapsedRealtime() + systemSpeechRetryDelay
                                deferred?.invoke()
                            }
                        }
                    }
                } catch (_: RuntimeException) {
                    systemEngineRetryAt = SystemClock.elapsedRealtime() + systemSpeechRetryDelay
                    speakFallback()
                }
            }
        }
        // Watchdog: if nothing has started after 5 s, an engine still not ready is discarded and
        // its retry window opened, then the fallback is used.
        main.postDelayed({
            if (speakActive(token, valid) && !started && !bundledSpeech) {
                if (!ttsReady) {
                    engineRevision += 1
                    tts?.shutdown()
                    tts = null
                    systemEngineRetryAt = SystemClock.elapsedRealtime() + systemSpeechRetryDelay
                }
                speakFallback()
            }
        }, 5_000L)
        // Hard limit: after 180 s a speech that is still active is reported as failed.
        main.postDelayed({
            if (speakActive(token, valid)) speakComplete(false, valid, token)
        }, 180_000L)
    }

    fun cancel() {
        stopWake()
        cancelCapture()
        stopSpeech()
    }

    fun destroy() {
        cancel()
        speechScope.cancel()
        captureWorker.shutdownNow()
        // Bumping the revision stops a pending init callback from touching the engine after
        // shutdown.
        engineRevision += 1
        tts?.shutdown()
        tts = null
        ttsReady = false
    }

    fun getWakeAvailable() = true

    private fun speakActive(token: Long, valid: () -> Boolean) =
        token == speechRevision && valid() && finishSpeech != null

    /**
     * The callbacks are read before stopSpeech clears them, and speakActive fails afterwards, so
     * only one of finish or failure runs for each token.
     */
    private fun speakComplete(success: Boolean, valid: () -> Boolean, token: Long) {
            if (!speakActive(token, valid)) return
            val finish = finishSpeech
            val failure = failSpeech
            stopSpeech()
            if (success) finish?.invoke()
            else failure?.invoke("声音未能开始播放，请重试。")
        }
}
