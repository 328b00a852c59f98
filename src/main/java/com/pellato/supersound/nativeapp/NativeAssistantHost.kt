/*
 * Implements AssistantHost on Android by passing each assistant need to an app module: weather and
 * location go to PhoneWeather and LocalArea, web search to PhoneWebSearch, account and network
 * calls to Api, playback to AudioCoordinator, speaker control to Speaker, and capture, wake word
 * and speech to AssistantVoice. The owner injects permission prompts, music candidates and the
 * pre-interaction hook through the public function fields, whose defaults deny or do nothing. Most
 * asynchronous methods take a valid check that is tested again before each callback, so a caller
 * drops a stale operation by making it return false. Delayed work, polling and timeouts all run on
 * the main looper.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Connects the assistant to the app's account, playback, location and voice modules. */
class NativeAssistantHost(
    private val context: Context,
    private val api: Api,
    private val speaker: Speaker,
    private val audio: AudioCoordinator,
    private val audioSpeaker: AudioSpeaker
) : AssistantHost {
    /**
     * Main-thread handler for every delayed step: the play and music-access polls, the recognition
     * timeout, and later.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("native-assistant", Context.MODE_PRIVATE)
    private val voice = AssistantVoice(context, audio)
    private val browser = PhoneWebSearch(context)
    private val area = LocalArea(context)
    private val phoneWeather = PhoneWeather()
    /**
     * Non-null only while an on-device Vietnamese recognition session runs; listener callbacks
     * compare against it so events from a replaced session are ignored.
     */
    private var recognition: SpeechRecognizer? = null
    /**
     * Set by configureVietnameseSpeech; while false, Vietnamese recognition is handled here
     * instead of recognizeText returning false.
     */
    private var vietnameseCloudSpeech = false
    var musicCandidates: () -> List<Track> = { emptyList() }
    /**
     * Owner-supplied prompt taking (granted, denied) callbacks; the default reports denial at
     * once, so location never resolves until it is replaced.
     */
    var requestLocation: (() -> Unit, () -> Unit) -> Unit = { _, denied -> denied() }
    var requestMicrophone: (() -> Unit, () -> Unit) -> Unit = { _, denied -> denied() }
    var before: () -> Unit = {}
    /**
     * Cancel handles of in-flight non-DELETE requests; each one removes itself when its request
     * completes.
     */
    private val requests = mutableSetOf<() -> Unit>()

    override fun weather(
        area: AssistantArea,
        question: String,
        valid: () -> Boolean,
        done: (String) -> Unit,
        error: (String) -> Unit
    ) {
        // Any earlier query is cancelled first, even when this call proves stale, so only one
        // weather lookup is live at a time.
        phoneWeather.cancel()
        if (!valid()) return
        // With coordinates the area is queried directly; otherwise LocalArea first resolves a
        // city, and the query runs only if the caller is still valid then.
        if (area.latitude != null && area.longitude != null) {
            phoneWeather.query(area, question, valid, done, error)
        } else this.area.weatherCity(area, valid, { city ->
            if (valid()) phoneWeather.query(city, question, valid, done, error)
        }, error)
    }

    override fun stopWeather() = phoneWeather.cancel()

    override fun weatherArea(
        valid: () -> Boolean,
        done: (AssistantArea) -> Unit,
        error: (String) -> Unit
    ) {
        // Authorized devices skip the prompt; after a grant the request runs only if still valid,
        // and a denial reports a message suggesting manual city entry.
        if (LocalArea.authorized(context)) {
            area.request(valid, done, error, true)
        } else requestLocation({
            if (valid()) area.request(valid, done, error, true)
        }, {
            if (valid()) error("定位未允许，可手动输入城市继续")
        })
    }

    override fun localArea(
        valid: () -> Boolean,
        done: (AssistantArea) -> Unit,
        error: (String) -> Unit
    ) {
        // Unlike weatherArea, validity is checked up front and request is called without the extra
        // flag.
        if (!valid()) return
        if (LocalArea.authorized(context)) area.request(valid, done, error)
        else requestLocation(
            { if (valid()) area.request(valid, done, error) },
            { if (valid()) error("定位未允许，可手动输入城市继续") }
        )
    }

    override fun stopLocation() = area.cancel()

    override fun browserSearch(
        query: String,
        locale: String,
        valid: () -> Boolean,
        done: (JSONArray) -> Unit,
        error: (String) -> Unit
    ) = browser.search(query, locale, valid, done, error)

    override fun stopBrowser() = browser.cancel()

    /**
     * Joins server base and token, so the value changes whenever either one changes.
     */
    override val identity: String get() = "${api.base}|${api.token}"

    override val signedIn: Boolean get() = !api.token.isBlank()

    override val musicAllowed: Boolean
        get() = SuperSoundEdition.canUseAiMusic(api.homeMusicAllowed)

    override val device: String get() = "${api.speakerAccess.scope}|${api.speakerAccess.grant.type}"

    override val speakerName: String get() = audioSpeaker.name

    override val speakerMac: String get() = audioSpeaker.mac

    override val ready: Boolean get() = audioSpeaker.connected && api.speakerAccess.grant.ai

    override val controlReady: Boolean
        get() = speaker.ready && api.speakerAccess.grant.control

    override val wanted: Boolean get() = !audio.masterPaused

    override val tracks: List<Track> get() = audio.layers.map { it.track }

    override val intent: Long get() = audio.getIntentRevision()

    override val volume: Float get() = audio.masterVolume

    /**
     * Null when no timer duration is set, so a zero duration never reads as zero seconds
     * remaining.
     */
    override val timerRemaining: Int?
        get() = audio.remainingSeconds.takeIf { audio.timerDurationSeconds > 0 }

    override var wakeEnabled: Boolean
        get() = prefs.getBoolean("wake", true)
        set(value) = prefs.edit().putBoolean("wake", value).apply()

    /**
     * Stored values outside 1..100 fall back to 10, e.g. a saved 0 or 150 reads as 10; the setter
     * stores without checking.
     */
    override var volumeStep: Int
        get() = prefs.getInt("volumeStep", 10).takeIf { it in 1..100 } ?: 10
        set(value) = prefs.edit().putInt("volumeStep", value).apply()

    override val locationAuthorized: Boolean
        get() = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Needs both the RECORD_AUDIO grant and the voice module reporting wake support.
     */
    override val wakeAuthorized: Boolean
        get() = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED && voice.getWakeAvailable()

    override fun request(
        path: String,
        method: String,
        body: JSONObject?,
        done: (JSONObject) -> Unit,
        error: (String) -> Unit
    ) {
        // DELETE calls go through plain run and are not tracked, so cancelRequests cannot stop
        // them.
        if (method == "DELETE") {
            api.run({ api.request(path, method, body) as? JSONObject ?: JSONObject() }, done, error)
            return
        }
        // lateinit lets the completion lambdas refer to the handle they are returned in, so each
        // finished request removes exactly its own entry.
        lateinit var cancel: () -> Unit
        cancel = api.runCancellable(
            { api.request(path, method, body) as? JSONObject ?: JSONObject() },
            { requests.remove(cancel); done(it) },
            { requests.remove(cancel); error(it) }
        )
        requests.add(cancel)
    }

    override fun cancelRequests() {
        // The set is copied and cleared before the handles run, so removals triggered by a cancel
        // never touch the set during iteration.
        val pending = requests.toList()
        requests.clear()
        pending.forEach { it() }
    }

    override fun stream(
        body: JSONObject,
        event: (String, JSONObject) -> Unit,
        complete: () -> Unit,
        error: (String) -> Unit
    ): () -> Unit = api.stream("/ai/turn/stream", body, event, complete, error)

    override fun configureVietnameseSpeech(allowed: Boolean) {
        vietnameseCloudSpeech = allowed
    }

    private fun stopRecognition() {
        // The field is cleared before cancel and destroy, so any late callback from the old
        // recognizer sees a mismatch and is ignored.
        val active = recognition
        recognition = null
        active?.cancel()
        active?.destroy()
    }

    override fun recognizeText(
        valid: () -> Boolean,
        partial: (String) -> Unit,
        started: () -> Unit,
        done: (String) -> Unit,
        error: (String) -> Unit
    ): Boolean {
        // Returns true whenever this branch takes the request, even on immediate failure; false
        // tells the caller this host did not take it.
        if (NativeLocale.code == "vi" && !vietnameseCloudSpeech) {
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                error("当前设备无法识别越南语，请使用文字输入。")
                return true
            }
            val limited = "当前设备无法识别越南语，请使用文字输入。"
            requestMicrophone({
                // The previous session is stopped before the new one is created, and the field is
                // set before startListening so the listener's identity checks pass.
                if (valid()) try {
                    stopRecognition()
                    val next = SpeechRecognizer.createSpeechRecognizer(context)
                    recognition = next
                    next.setRecognitionListener(object : RecognitionListener {
                        override fun onReadyForSpeech(params: Bundle?) { if (valid() && recognition === next) started() }
                        override fun onResults(results: Bundle?) {
                            if (recognition !== next) return
                            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                            stopRecognition()
                            if (!valid()) return
                            // An empty first result or one longer than 300 characters is reported
                            // as not heard rather than passed on.
                            if (text.isBlank() || text.length > 300) error("没有听清，请再说一次。") else done(text)
                        }
                        override fun onPartialResults(results: Bundle?) { if (valid() && recognition === next) results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(partial) }
                        override fun onError(code: Int) { if (recognition === next) { stopRecognition(); if (valid()) error(limited) } }
                        override fun onBeginningOfSpeech() {}
                        override fun onBufferReceived(buffer: ByteArray?) {}
                        override fun onEndOfSpeech() {}
                        override fun onEvent(eventType: Int, params: Bundle?) {}
                        override fun onRmsChanged(rmsdB: Float) {}
                    })
                    next.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN")
                        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
                    // After 15 seconds a session that is still current is torn down and reported
                    // as failed; if the session finished or was replaced, the field differs and
                    // the timeout does nothing.
                    main.postDelayed({ if (recognition === next) { stopRecognition(); if (valid()) error(limited) } }, 15_000L)
                } catch (_: Exception) {
                    stopRecognition(); if (valid()) error(limited)
                }
            }, { if (valid()) error("请在系统设置中允许麦克风访问，也可以输入指令。") })
            return true
        }
        return false
    }

    /** Refreshes the account if needed and polls until music access is known. */
    override fun refreshMusicAccess(
        valid: () -> Boolean,
        done: () -> Unit,
        error: (String) -> Unit
    ) {
        if (!valid()) return
        if (api.homeMusicAllowed) {
            done()
            return
        }
        // A refresh starts only if none is running, then the state is polled every 100 ms for up
        // to 20 seconds.
        if (!api.accountLoading) api.refreshAccount()
        val deadline = SystemClock.elapsedRealtime() + 20_000L
        fun poll() {
            if (!valid()) return
            if (api.homeMusicAllowed) {
                done()
            } else if (!api.accountLoading) {
                error(api.accountMessage.ifBlank { "当前账号没有有效的会员音乐权限。" })
            } else if (SystemClock.elapsedRealtime() >= deadline) {
                error("服务响应异常，请稍后重试")
            } else main.postDelayed(::poll, 100)
        }
        poll()
    }

    /**
     * The bundled catalog is read whole and parsed by trackRows on each call; a missing or
     * malformed file throws to the caller.
     */
    override fun localSounds(): List<Track> = context.assets.open("SleepAssets/catalog.json")
        .bufferedReader().use { trackRows(JSONObject(it.readText())) }

    override fun later(ms: Long, action: () -> Unit) { main.postDelayed({ action() }, ms) }

    override fun beforeInteraction() = before()

    override fun pause(): Long = audio.pauseForAssistant()
    override fun restore(marker: Long) = audio.restoreAfterAssistant(marker)

    override fun resume() { if (audio.masterPaused) audio.resume() }

    override fun stop() = audio.close()

    override fun remove(id: String) = audio.remove(id)

    override fun volume(value: Float) = audio.masterVolume(value)

    override fun timer(seconds: Int) = audio.timerSeconds(seconds)

    override fun control(id: String, done: (Boolean) -> Unit) {
        try {
            // check(false) throws, so power.off never reaches the speaker and is reported as false
            // through the catch; any exception from send is reported the same way.
            if (id == "power.off") check(false)
            speaker.send(id, done)
        } catch (_: Exception) {
            done(false)
        }
    }

    override fun play(
        track: Track,
        valid: () -> Boolean,
        done: () -> Unit,
        error: (String) -> Unit
    ) {
        try {
            if (!valid()) return
            // musicCandidates is evaluated on each play, so the owner's current list is passed.
            audio.play(track, valid, musicCandidates())

            fun poll(deadline: Long) {
                if (!valid()) return
                // Success wins over timeout; the third case fails before the 12 second deadline
                // when the track is neither pending nor a layer and the coordinator has recorded a
                // failure, and otherwise the check repeats in 100 ms.
                when {
                    audio.isTrackPlaying(track.id) -> done()
                    SystemClock.elapsedRealtime() >= deadline ->
                        error(audio.failure.ifBlank { "声音未能开始播放，请重试。" })
                    track.id !in audio.pendingIds &&
                        audio.layers.none { it.track.id == track.id } &&
                        audio.failure.isNotBlank() -> error(audio.failure)
                    else -> main.postDelayed({ poll(deadline) }, 100)
                }
            }
            poll(SystemClock.elapsedRealtime() + 12_000L)
        } catch (exception: Exception) {
            // Only exceptions thrown synchronously by play or the first poll land here; later
            // polls run from the handler, outside this try.
            error(exception.message ?: "声音未能开始播放，请重试。")
        }
    }

    override fun capture(
        valid: () -> Boolean,
        started: () -> Unit,
        done: (ByteArray) -> Unit,
        error: (String) -> Unit
    ) {
        requestMicrophone({
            // A capture that times out gives no audio: it goes on as an empty one.
            if (valid()) voice.capture(valid, started, { done(it ?: ByteArray(0)) }, error)
        }, { if (valid()) error("请在系统设置中允许麦克风访问，也可以输入指令。") })
    }

    override fun finishCapture() {
        // stopListening returns Unit, which is non-null, so voice.finishCapture runs only when no
        // recognition session exists.
        recognition?.stopListening() ?: voice.finishCapture()
    }

    override fun cancelVoice() {
        stopRecognition()
        voice.cancel()
        // Voice and recognition stop first, then the coordinator cancels any pending playback it
        // considers obsolete.
        audio.cancelObsoletePending()
    }

    /**
     * The current master volume is passed, so speech follows the playback level.
     */
    override fun speak(
        text: String,
        valid: () -> Boolean,
        done: () -> Unit,
        error: (String) -> Unit
    ) = voice.speak(text, volume, valid, done, error)

    /**
     * NO_WRAP keeps the encoding on one line with no inserted newlines.
     */
    override fun encodePcm(value: ByteArray): String =
        Base64.encodeToString(value, Base64.NO_WRAP)

    override fun authorizeWake(done: () -> Unit, error: (String) -> Unit) {
        requestMicrophone({
            // Unlike capture, neither callback here checks validity.
            if (voice.getWakeAvailable()) done() else {
                error("当前设备的离线语音唤醒尚不可用，请使用首页对话入口。")
            }
        }, { error("请在系统设置中允许麦克风访问，也可以使用首页输入入口。") })
    }

    override fun startWake(
        words: List<String>,
        valid: () -> Boolean,
        started: () -> Unit,
        awakened: () -> Unit,
        error: (String) -> Unit
    ) {
        voice.wake(words, valid, started, awakened, error)
    }

    override fun stopWake() {
        voice.stopWake()
    }

    /**
     * Pending requests are cancelled, then recognition, search and voice are released; weather and
     * location lookups are not stopped here.
     */
    fun destroy() {
        cancelRequests()
        stopRecognition()
        browser.cancel()
        voice.destroy()
    }
}
