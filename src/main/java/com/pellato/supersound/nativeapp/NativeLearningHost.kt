/*
 * Implements LearningHost on Android by sending learning requests through the Api, recording 16
 * kHz mono 16-bit PCM from the microphone on a worker thread, and reading text aloud with the
 * platform TextToSpeech engine. Capture and speech each keep a ticket counter. Starting, stopping
 * or releasing bumps the counter, so callbacks that a replaced recording or utterance posts to the
 * main-looper handler fail their ticket check and do nothing. close() tears down both the capture
 * and the speech engine.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class NativeLearningHost(
    private val context: Context,
    private val api: Api,
    private val audio: AudioCoordinator,
) : LearningHost {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards the capture buffer, which the worker thread writes while finishCapture and
     * cancelCapture read and reset it.
     */
    private val captureLock = Any()
    /**
     * Holds all PCM bytes kept for the current capture; a new stream is made on each start and it
     * is reset on finish or cancel.
     */
    private var capture = ByteArrayOutputStream()
    // Each new capture bumps the ticket so callbacks from older captures are ignored.
    @Volatile private var captureTicket = 0L
    /**
     * Volatile so the worker loop sees releaseCapture clearing it without taking the lock.
     */
    @Volatile private var capturing = false
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    private var engine: TextToSpeech? = null
    /**
     * Becomes true only after the engine's init callback reports SUCCESS.
     */
    private var engineReady = false
    /**
     * Holds at most one speak request waiting for engine init; a newer speak replaces it and
     * stopSpeech drops it.
     */
    private var onReady: ((Boolean) -> Unit)? = null
    /**
     * Bumped by stopSpeech, by every speak and by each completed utterance, so a callback carrying
     * an older ticket is ignored.
     */
    private var speechTicket = 0L

    /**
     * Joins base, epoch, token, scope and grant type with '|', so a change to any of them gives a
     * different identity string.
     */
    override val identity: String
        get() = "${api.base}|${api.epoch}|${api.token}|${api.speakerAccess.scope}|${api.speakerAccess.grant.type}"

    /**
     * Needs both a non-blank token and the AI grant.
     */
    override val signedIn: Boolean
        get() = api.token.isNotBlank() && api.speakerAccess.grant.ai

    override fun request(
        path: String,
        method: String,
        body: JSONObject?,
        done: (JSONObject) -> Unit,
        failed: (LearningFailure) -> Unit,
    ) {
        // Without the AI grant the request fails at once and never reaches the Api.
        if (!api.speakerAccess.grant.ai) {
            failed(LearningFailure(message = "请连接可用设备"))
            return
        }
        api.run(
            work = {
                try {
                    Reply(
                        value = api.request(
                            path,
                            method,
                            body,
                            if (path == "/ai/learning/translate") 40 else 65,
                        ) as JSONObject,
                    )
                } catch (error: Exception) {
                    // An ApiFailure keeps its status and code, an IOException becomes the
                    // network-interrupted message, and any other error keeps its own message or
                    // the generic text.
                    Reply(
                        failure = if (error is ApiFailure) LearningFailure(error.status, error.code, error.message ?: "请求失败") else
                            LearningFailure(message = if (error is IOException) "网络连接中断，请检查网络后重试" else error.message ?: "请求失败"),
                    )
                }
            },
            success = { result ->
                result.failure?.let(failed) ?: done(result.value!!)
            },
            error = { message -> failed(LearningFailure(message = message)) },
        )
    }

    override fun later(milliseconds: Long, action: () -> Unit) {
        // Runs on the main looper; close() does not cancel actions that are already posted.
        main.postDelayed({ action() }, milliseconds)
    }

    override fun now(): Long = System.currentTimeMillis()

    override fun startCapture(valid: () -> Boolean, started: () -> Unit, chunk: (ByteArray) -> Unit, failed: (String) -> Unit) {
        // Cancelling first bumps the ticket, then the increment gives this capture its own ticket.
        cancelCapture()
        val ticket = ++captureTicket
        try {
            audio.startConversation()
            val minimum = AudioRecord.getMinBufferSize(
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // getMinBufferSize returns a negative error code when the format is unsupported, so a
            // value of zero or less aborts here.
            check(minimum > 0) { "麦克风初始化失败" }
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, 6_400),
            )
            // Stored before the state checks so that the catch block's cancelCapture stops and
            // releases a recorder that failed to start.
            recorder = audioRecord
            check(audioRecord.state == AudioRecord.STATE_INITIALIZED) { "麦克风初始化失败" }
            capture = ByteArrayOutputStream()
            audioRecord.startRecording()
            check(audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "无法开启麦克风，请检查录音权限" }
            capturing = true
            started()
            val thread = Thread({
                // 3 200 bytes is 100 ms per read at 32 000 B/s.
                val buffer = ByteArray(3_200)
                while (capturing && captureTicket == ticket) {
                    val read = try {
                        audioRecord.read(buffer, 0, buffer.size)
                    } catch (_: Exception) {
                        -1
                    }
                    when {
                        // A negative read or a thrown error ends the thread; failure is reported
                        // on the main thread only if this capture is still current and valid.
                        read < 0 -> {
                            main.post {
                                if (ticket == captureTicket && valid()) {
                                    cancelCapture()
                                    failed("麦克风录音中断，请重试")
                                }
                            }
                            return@Thread
                        }
                        read == 0 -> Unit
                        else -> {
                            val payload = synchronized(captureLock) {
                                if (!capturing || captureTicket != ticket) {
                                    ByteArray(0)
                                } else {
                                    // LearningPolicy.pcmBytesToAppend decides how many of the read
                                    // bytes to keep given the bytes already stored; a result of 0
                                    // yields an empty payload, which ends the loop.
                                    val count = LearningPolicy.pcmBytesToAppend(capture.size(), read)
                                    capture.write(buffer, 0, count)
                                    buffer.copyOf(count)
                                }
                            }
                            // An empty payload means the capture was released, replaced or kept no
                            // bytes, so the thread exits without notifying.
                            if (payload.isEmpty()) return@Thread
                            main.post {
                                // The ticket is checked again on the main thread because the
                                // capture may have ended after the chunk was posted.
                                if (ticket == captureTicket && valid()) chunk(payload)
                            }
                        }
                    }
                }
            }, "SuperSound-learning-capture")
            thread.start()
            worker = thread
        } catch (error: Exception) {
            // Cleans up whatever was already started, such as the conversation or the recorder.
            cancelCapture()
            failed(error.message ?: "无法开启录音")
        }
    }

    /**
     * Releasing first stops the worker from writing; the buffer is then copied and reset, so a
     * second call returns an empty array.
     */
    override fun finishCapture(): ByteArray {
        releaseCapture()
        return synchronized(captureLock) {
            capture.toByteArray().also { capture.reset() }
        }
    }

    override fun cancelCapture() {
        releaseCapture()
        synchronized(captureLock) { capture.reset() }
    }

    override fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    override fun speak(
        text: String,
        language: String,
        valid: () -> Boolean,
        done: () -> Unit,
        failed: (String) -> Unit,
    ) {
        // Bumps the ticket and stops the engine, so callbacks from an earlier utterance fail
        // current().
        stopSpeech()
        val ticket = ++speechTicket
        val utteranceId = UUID.randomUUID().toString()
        // True only while no later speak or stopSpeech has run and the caller's valid() still
        // holds.
        fun current(): Boolean = ticket == speechTicket && valid()

        fun start() {
            if (!current()) return
            val output = engine ?: return
            output.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) = Unit
                override fun onDone(id: String?) {
                    main.post {
                        if (current() && id == utteranceId) {
                            // Bumping the ticket after done means any later callback for this
                            // utterance is ignored.
                            speechTicket += 1
                            done()
                        }
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    // Unlike onDone, an error leaves the ticket unchanged.
                    main.post { if (current() && id == utteranceId) failed("语音朗读失败，请检查系统语音引擎后继续") }
                }
            })
            // Only "zh" selects Simplified Chinese; any other value speaks as US English.
            val locale = if (language == "zh") Locale.SIMPLIFIED_CHINESE else Locale.US
            val languageResult = output.setLanguage(locale)
            if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                failed("系统缺少对应语言语音，请安装语音数据后继续")
                return
            }
            // QUEUE_FLUSH drops anything still queued on the engine before this utterance.
            if (output.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) {
                failed("系统缺少对应语言语音，请安装语音数据后继续")
            }
        }

        if (engineReady) {
            start()
            return
        }
        // The engine is not ready yet, so start is deferred until the init callback reports its
        // status.
        onReady = { ready ->
            if (current()) {
                if (ready) start() else failed("系统语音朗读不可用，请检查语音引擎")
            }
        }
        // The engine is created once; a failed init shuts it down and clears it, so the next speak
        // builds a new one.
        if (engine == null) {
            engine = TextToSpeech(context) { status ->
                main.post {
                    engineReady = status == TextToSpeech.SUCCESS
                    if (!engineReady) {
                        engine?.shutdown()
                        engine = null
                    }
                    // onReady is cleared before the call, so a pending request runs at most once.
                    val pending = onReady
                    onReady = null
                    pending?.invoke(engineReady)
                }
            }
        }
    }

    override fun stopSpeech() {
        speechTicket += 1
        onReady = null
        engine?.stop()
    }

    override fun pausePlayback() = audio.pause()

    override fun close() {
        cancelCapture()
        stopSpeech()
        // After close, engine is null and engineReady is false, so the next speak creates a new
        // engine.
        engine?.shutdown()
        engine = null
        engineReady = false
    }

    /**
     * Carries the result of request from the Api worker back to the success callback.
     */
    private data class Reply(val value: JSONObject? = null, val failure: LearningFailure? = null)

    /**
     * The flag and ticket change first so the worker loop exits. stop() unblocks a pending read,
     * join waits up to 500 ms, and release comes after the join so a recorder is not freed while
     * it is still being read.
     */
    private fun releaseCapture() {
        capturing = false
        captureTicket += 1
        val owned = recorder
        recorder = null
        runCatching { owned?.stop() }
        worker?.join(500)
        worker = null
        owned?.release()
        audio.endConversation()
    }
}
