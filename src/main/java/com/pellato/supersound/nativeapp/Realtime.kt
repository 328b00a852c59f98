/*
 * Runs a live voice practice session. It requests a realtime session from the server, checks both
 * PCM formats, opens a WebSocket and authenticates with the returned ticket. Once the server
 * reports ready, it streams microphone audio up and plays reply audio down. Socket callbacks are
 * posted to the main looper, where event updates the Compose state fields. Each callback and
 * worker thread keeps the epoch value it started with, and close increments it, so work from an
 * older attempt stops or does nothing. Reply audio passes through a bounded queue to an output
 * thread, and fence generation tags let interrupts drop queued and playing frames.
 */
package com.pellato.supersound.nativeapp

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class Realtime(private val api: Api, private val audio: AudioCoordinator) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Compared against the value captured by each callback and thread; close bumps it, marking all
     * earlier work stale.
     */
    private val epoch = AtomicLong()
    /**
     * Holds reply audio as (generation, chunk) pairs; 100 chunks of 960 bytes is two seconds at 24
     * kHz 16-bit mono, and a full queue ends the session.
     */
    private val queue = ArrayBlockingQueue<Pair<Long, ByteArray>>(100)
    private var socket: WebSocket? = null
    private var input: AudioRecord? = null
    private var output: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var fence = OutputFence()
    private var inputFence = InputFence()
    private var session = ""
    private var activeResponse = false
    private var connecting = false
    /**
     * Set from the chat argument; only when true does speakerDisconnected end the session.
     */
    private var ordinary = false
    var active by mutableStateOf(false); private set
    var status by mutableStateOf("准备实时练习")
        private set
    var partial by mutableStateOf("")
        private set
    var transcript by mutableStateOf("")
        private set
    var reply by mutableStateOf("")
        private set

    fun start(source: String, target: String, chat: Boolean = false) {
        check(api.speakerAccess.grant.ai) { "请连接可用设备" }
        NativePolicy.requireLogin(api.token)
        check(!active && !connecting) { "会话正在连接" }
        // Runs even when idle, so the epoch advances and leftover resources are released before
        // the new attempt.
        close()
        audio.startConversation()
        connecting = true; ordinary = chat
        // The epoch read after close identifies this attempt; every callback below checks it
        // before acting.
        val current = epoch.get(); status = "正在获取实时会话"
        api.run({
            api.request(
                "/ai/learning/realtime/sessions", "POST",
                JSONObject().put("sourceLanguage", source).put("targetLanguage", target),
            ) as JSONObject
        }, { data ->
            if (epoch.get() != current) return@run
            try {
                val inputFormat = data.getJSONObject("inputFormat")
                val outputFormat = data.getJSONObject("outputFormat")
                // Only 16 kHz input and 24 kHz output, both mono signed 16-bit little-endian,
                // match the recorder and track built in capture; anything else fails the start.
                check(
                    inputFormat.getInt("sampleRate") == 16000 &&
                        outputFormat.getInt("sampleRate") == 24000 &&
                        inputFormat.getString("encoding") == "pcm_s16le" &&
                        outputFormat.getString("encoding") == "pcm_s16le" &&
                        inputFormat.getInt("channels") == 1 &&
                        outputFormat.getInt("channels") == 1,
                ) { "服务器音频格式不兼容" }
                // Fresh fences reset sequence and generation tracking for the new session.
                session = data.getString("sessionId"); fence = OutputFence(); inputFence = InputFence()
                reply = ""; partial = ""
                val request = Request.Builder().url(NativePolicy.socketUrl(api.base, data.getString("webSocketUrl"), false))
                    .header("X-Syvoza-App-Id", "YOUR_APP_ID").build()
                // Fails the attempt if session.ready has not arrived within 15 seconds and no
                // newer attempt has begun.
                main.postDelayed({ if (epoch.get() == current && !active) fail("实时握手超时，请重试") }, 15000L)
                socket = api.client.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // A socket that opens after close or a restart is shut at once instead of
                        // authenticating.
                        if (epoch.get() != current) { webSocket.close(1000, "stale"); return }
                        webSocket.send(
                            JSONObject().put("type", "authenticate").put("sessionId", session)
                                .put("ticket", data.getString("ticket")).toString(),
                        )
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Handled on the main looper so state changes and fail run on one thread.
                        main.post {
                            if (epoch.get() == current) {
                                try {
                                    event(JSONObject(text), current)
                                } catch (exception: Exception) {
                                    fail(exception.message ?: "实时协议异常")
                                }
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                        main.post { if (epoch.get() == current) fail("实时连接失败：${error.message}") }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        main.post { if (epoch.get() == current) fail("实时会话已关闭") }
                    }
                })
            } catch (exception: Exception) {
                fail(exception.message ?: "实时连接失败")
            }
        }, { if (epoch.get() == current) fail(it) })
    }

    /**
     * Dispatches one server message. Transcript events pass only the input fence on their
     * sequence. Other events must pass the output fence on sequence and generation, so late deltas
     * from an interrupted response are dropped. A parse or check failure throws back into
     * onMessage, which ends the session.
     */
    private fun event(value: JSONObject, current: Long) {
        val type = value.getString("type")
        // Every message must carry the current session id.
        check(value.optString("sessionId") == session) { "会话标识不匹配" }
        if (type == "error") return fail(value.optString("message", "实时服务不可用"))
        if (type == "session.ready") {
            // Only the first ready starts capture; repeats are ignored.
            if (!active) { active = true; connecting = false; status = "实时连接中 · 可随时打断"; capture(current) }
            return
        }
        if (type == "transcript.partial") {
            if (inputFence.accept(value.getLong("sequence"))) partial = value.optString("text")
            return
        }
        if (type == "transcript.final") {
            if (inputFence.accept(value.getLong("sequence"))) {
                // Keeps the last 32000 characters of the transcript; reply is likewise capped at
                // 16000.
                transcript = (transcript + value.optString("text") + "\n").takeLast(32000); partial = ""
            }
            return
        }
        if (!fence.accept(value.getLong("sequence"), value.getLong("generation"), type)) return
        when (type) {
            "response.started" -> { activeResponse = true; reply = "" }
            "input.speech.started" -> { fence.interrupt(); flush() }
            "response.text.delta" -> if (activeResponse) reply = (reply + value.optString("text")).takeLast(16000)
            "response.audio.delta" -> {
                // Audio outside a started response is dropped.
                if (!activeResponse) return
                val bytes = Base64.decode(value.getString("audio"), Base64.DEFAULT)
                // 48000 bytes is one second of 24 kHz 16-bit mono audio.
                check(bytes.size <= 48000) { "单帧音频过大" }
                // Split the payload into 960-byte frames tagged with the current output generation.
                bytes.indices.step(960).forEach {
                    // For example, a 2000-byte payload becomes chunks at offsets 0, 960 and 1920,
                    // of 960, 960 and 80 bytes; 960 bytes is 20 ms. offer never blocks, so a full
                    // queue fails the session.
                    if (!queue.offer(fence.generation to bytes.copyOfRange(it, minOf(it + 960, bytes.size)))) {
                        return fail("实时音频队列已满，请重新连接")
                    }
                }
            }
            "response.done" -> activeResponse = false
            "response.cancelled" -> { activeResponse = false; flush() }
            "transcript.partial" -> partial = value.optString("text")
            "transcript.final" -> { transcript = (transcript + value.optString("text") + "\n").takeLast(32000); partial = "" }
            "session.revoked", "session.closed" -> fail("会话权限已撤销")
        }
    }

    private fun capture(current: Long) {
        // At least 6400 bytes, which is 200 ms of 16 kHz 16-bit mono, even if the platform minimum
        // is smaller.
        val size = maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400)
        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        input = recorder
        // input is assigned first so close still releases the recorder when this check throws.
        check(recorder.state == AudioRecord.STATE_INITIALIZED) { "麦克风初始化失败" }
        // Echo cancellation and noise suppression attach to the recorder's audio session when the
        // device offers them; otherwise the fields stay null.
        aec = AcousticEchoCanceler.isAvailable().let { available ->
            if (available) AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { setEnabled(true) } else null
        }
        ns = NoiseSuppressor.isAvailable().let { available ->
            if (available) NoiseSuppressor.create(recorder.audioSessionId)?.apply { setEnabled(true) } else null
        }
        // The 9600-byte buffer holds 200 ms at 24 kHz.
        val playback = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(24000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(9600).setTransferMode(AudioTrack.MODE_STREAM).build()
        output = playback
        recorder.startRecording(); playback.play()
        // Input thread: reads 640-byte chunks, 20 ms at 16 kHz, and sends each as a binary frame
        // until the epoch changes.
        Thread({
            val buffer = ByteArray(640)
            while (epoch.get() == current) {
                val count = try { recorder.read(buffer, 0, buffer.size) } catch (exception: Exception) { -1 }
                if (count <= 0) {
                    main.post { if (epoch.get() == current) fail("麦克风录音已中断，请重新开始") }
                    return@Thread
                }
                val currentSocket = socket
                // Stops when there is no socket, when more than 32000 bytes are still waiting to
                // be sent, or when send refuses the frame; the failure is posted to the main
                // looper.
                if (currentSocket == null || currentSocket.queueSize() > 32000L || !currentSocket.send(buffer.toByteString(0, count))) {
                    main.post { if (epoch.get() == current) fail("网络拥堵，已停止录音") }
                    return@Thread
                }
            }
        }, "ss-pcm-input").start()
        // Output thread: waits at most 200 ms per poll so it notices an epoch change, and skips
        // chunks from an older generation or while the fence is blocked.
        Thread({
            while (epoch.get() == current) {
                val frame = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                if (epoch.get() != current || fence.blocked || frame.first != fence.generation) continue
                try {
                    var offset = 0
                    while (offset < frame.second.size && epoch.get() == current) {
                        if (fence.blocked || frame.first != fence.generation) break
                        val written = play(playback, frame, offset, current)
                        if (written < 0) break
                        // A non-blocking write may take only part of a chunk; zero means the track
                        // buffer is full, so it sleeps 5 ms and retries from the same offset.
                        if (written == 0) Thread.sleep(5) else offset += written
                    }
                } catch (exception: Exception) {
                }
            }
        }, "ss-pcm-output").start()
    }

    /**
     * Shares the instance lock with flush and close, so a write cannot run between a fence
     * change's flush steps or on a track being released.
     */
    @Synchronized
    private fun play(playback: AudioTrack, frame: Pair<Long, ByteArray>, offset: Int, current: Long): Int {
        if (epoch.get() != current || fence.blocked || frame.first != fence.generation) return -1
        return playback.write(frame.second, offset, frame.second.size - offset, AudioTrack.WRITE_NON_BLOCKING)
    }

    @Synchronized
    private fun flush() {
        // Pause and flush drop audio already buffered in the track; play resumes it for later
        // frames.
        queue.clear(); try { output?.pause(); output?.flush(); output?.play() } catch (exception: Exception) {}
    }

    /**
     * Local barge-in: advances the fence generation and drops queued and buffered audio. It asks
     * the server to cancel, passing the new generation, only if a response was in progress.
     */
    fun interrupt() {
        if (!active) return
        val shouldCancel = activeResponse
        val generation = fence.interrupt(); flush()
        if (shouldCancel) {
            socket?.send(JSONObject().put("type", "response.cancel").put("generation", generation).toString())
        }
        activeResponse = false
    }

    fun commit() {
        if (active) socket?.send(JSONObject().put("type", "input.commit").toString())
    }

    fun speakerDisconnected() {
        if (ordinary) fail("音箱已断开，普通 AI 对话已结束")
    }

    /**
     * close sets its own status, so the message is written after it.
     */
    private fun fail(message: String) { close(); status = message }

    @Synchronized
    fun close() {
        // Incrementing first makes every pending callback and both worker threads see themselves
        // as stale before resources are released.
        epoch.incrementAndGet(); connecting = false; active = false; activeResponse = false
        // A session.close message goes out before the socket closes with normal code 1000.
        socket?.send("""{"type":"session.close"}"""); socket?.close(1000, "client closed"); socket = null
        try { input?.stop() } catch (exception: Exception) {}; input?.release(); input = null
        aec?.release(); aec = null; ns?.release(); ns = null
        queue.clear(); try { output?.pause(); output?.flush() } catch (exception: Exception) {}; output?.release(); output = null
        audio.endConversation(); status = "会话已结束"
    }
}
