/*
 * Runs offline wake-word detection on a background thread. The worker copies bundled model assets
 * into no-backup storage and builds a VoiceWakeModel from an inline keyword profile. It then feeds
 * microphone audio to the spotter until a keyword is found, an error occurs or the session is
 * cancelled. A shared revision counter ties each worker to the start() call that launched it:
 * stop() and each new start() bump the counter, so older workers quit at their next check. Results
 * are posted to the main looper and checked again there before any callback runs.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import com.syvoza.voice.VoiceMicrophone
import com.syvoza.voice.VoiceWakeModel
import com.syvoza.voice.VoiceWakeProfile
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class OfflineWake(private val context: Context) {
    /**
     * Recorder of the current session, visible to stop() on any thread; a worker clears it only
     * while it still holds that worker's own recorder.
     */
    @Volatile private var input: AudioRecord? = null
    // Every stop()/start() bumps the revision; a worker thread quits once its revision is stale.
    private val revision = AtomicLong()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Microphone diagnostics text from the latest session that reached capture; it starts as
     * "idle" and is never reset afterwards.
     */
    @Volatile var captureDiagnostics = "idle"
        private set

    /**
     * Stopping the recorder makes a blocking read return, so the worker can notice the bumped
     * revision; any exception from stop() is ignored.
     */
    fun stop() {
        revision.incrementAndGet()
        try {
            input?.stop()
        } catch (e: Exception) {
        }
    }

    fun start(
        valid: () -> Boolean,
        started: () -> Unit,
        awakened: () -> Unit,
        failed: (String) -> Unit,
    ) {
        // Cancels any earlier session first, so the revision read next belongs to this session
        // alone.
        stop()
        val startRevision = revision.get()
        Thread(
            {
                var detected = false
                var errorMessage: String? = null
                var model: VoiceWakeModel? = null
                var microphone: VoiceMicrophone? = null
                var record: AudioRecord? = null
                try {
                    val root = File(context.noBackupFilesDir, "wake-v1").apply { mkdirs() }
                    listOf("encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt", "keywords.txt").forEach { name ->
                        if (startRevision != revision.get()) return@Thread
                        val output = File(root, name)
                        // The temporary name includes the revision, so overlapping workers never
                        // write the same file, and renaming after the full copy means an asset
                        // never appears half-written under its final name.
                        val temporary = File(root, "$name.$startRevision.part")
                        context.assets.open("WakeAssets/$name").use { source -> temporary.outputStream().use { target -> source.copyTo(target) } }
                        // A failed check throws an IllegalStateException; its message is caught
                        // below and passed to failed().
                        check(temporary.renameTo(output)) { "本地唤醒资源写入失败" }
                    }
                    model = VoiceWakeModel(
                        root,
                        VoiceWakeProfile.parse(
                            JSONObject()
                                .put("appId", "supersound")
                                .put("profile", "supersound-native-v1")
                                .put(
                                    "keywords",
                                    "HH AY1 S AW1 N D @HI_Sound\n" +
                                        "HH AY0 S AW1 N D @HI_Sound\n" +
                                        "HH AY1 S AW0 N D @HI_Sound\n" +
                                        "HH AH0 L OW1 S AW1 N D @Hello_Sound\n" +
                                        "HH EH0 L OW1 S AW1 N D @Hello_Sound\n" +
                                        "HH EY1 S AW1 N D @Hey_Sound\n",
                                )
                                .put("score", 1.5)
                                .put("threshold", 0.22)
                                .toString(),
                        ),
                    )
                    val spotter = model.get()
                    val stream = spotter.createStream()
                    try {
                        // The revision is checked again after each slow setup step, so a stop()
                        // during setup exits before the recorder is published.
                        if (startRevision != revision.get()) return@Thread
                        microphone = VoiceMicrophone.open()
                        if (startRevision != revision.get()) return@Thread
                        microphone = microphone.start()
                        record = microphone.recorder
                        if (startRevision != revision.get()) return@Thread
                        input = record
                        captureDiagnostics = microphone.diagnostics().toString()
                        // started() runs only if this session is still current and valid() holds;
                        // otherwise the session stops itself.
                        main.post {
                            if (startRevision != revision.get()) return@post
                            if (valid()) started() else stop()
                        }
                        // 800 samples at the 16000 Hz rate passed below is 50 ms of audio per
                        // read.
                        val chunk = ShortArray(800)
                        while (startRevision == revision.get()) {
                            val count = record.read(chunk, 0, chunk.size)
                            // A negative count is an error code from the recorder and ends the
                            // session with a failure.
                            check(count >= 0) { "麦克风录音中断，请重试" }
                            if (count == 0) continue
                            // Scales 16-bit samples to floats in -1 to 1; for example, 16384
                            // becomes 0.5.
                            stream.acceptWaveform(FloatArray(count) { index -> chunk[index] / 32768f }, 16000)
                            // Decodes every frame that is ready before reading more audio; a
                            // non-empty keyword ends both loops.
                            while (startRevision == revision.get() && spotter.isReady(stream)) {
                                spotter.decode(stream)
                                if (spotter.getResult(stream).keyword.isNotEmpty()) {
                                    detected = true
                                    break
                                }
                            }
                            if (detected) break
                        }
                    } finally {
                        stream.release()
                    }
                } catch (throwable: Throwable) {
                    // A missing native library gets its own message; other errors use their own
                    // message or a general fallback.
                    errorMessage = if (throwable is UnsatisfiedLinkError) "本地唤醒组件不可用，请重新安装" else throwable.message ?: "无法开启语音唤醒"
                } finally {
                    microphone?.close()
                    // The identity check keeps a newer session's recorder from being cleared.
                    if (input === record) input = null
                    model?.close()
                }
                // A stale worker reports nothing, including errors caused by the stop() that
                // cancelled it.
                if (startRevision != revision.get()) return@Thread
                main.post {
                    // The revision can change between posting and running, so it is checked again
                    // on the main thread.
                    if (startRevision != revision.get() || !valid()) return@post
                    when {
                        detected -> {
                            stop()
                            awakened()
                        }
                        errorMessage != null -> {
                            stop()
                            failed(errorMessage)
                        }
                    }
                }
            },
            "supersound-local-wake",
        ).start()
    }
}
