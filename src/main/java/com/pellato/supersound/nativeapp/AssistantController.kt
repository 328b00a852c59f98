/*
 * Runs one assistant conversation at a time. A turn starts from a wake word, the orb, or typed
 * text, and goes through microphone capture or recognition to a server turn, then runs the
 * returned command (playback, volume, lights, sound presets, music search, web search, weather)
 * and speaks the reply through the host. The Compose-backed properties are the UI's view of the
 * turn, and `phase` is its state machine. Every asynchronous callback captures the `generation`
 * ticket, and usually the signed-in identity and device too, so it is dropped once `cancel` bumps
 * the ticket or the account or speaker changes. Server calls go through `context`, which loads the
 * `/bootstrap` profile and then a speaker connection lease renewed every 4 seconds. `finish` ends
 * each turn by closing, listening again, or idling and re-arming wake listening.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.UUID
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host does all I/O: network, speech, wake engine, playback, location and timers. This class
 * only orders those calls and keeps the turn state between their callbacks.
 */
class AssistantController(private val host: AssistantHost) {
    /**
     * Tells `finish` how to end a turn. ACTION closes the assistant. PRESET listens again with the
     * preset chooser kept, or idles in keyboard mode. NO_MATCH listens again, or in keyboard mode
     * idles, re-arms and schedules a hide. CHAT, CANDIDATES, WEB and AREA all idle, and every one
     * except AREA re-arms wake; WEB also schedules a hide.
     */
    private enum class Completion { ACTION, CHAT, CANDIDATES, NO_MATCH, WEB, PRESET, AREA }

    /**
     * Phase values set in this class are "idle", "permission", "processing", "searching",
     * "executing", "speaking", "listening" and "failed". `busy` treats five of them as an active
     * turn.
     */
    var phase by mutableStateOf("idle"); private set
    var visible by mutableStateOf(false); private set
    /**
     * Whether the candidate list is open. `orbTap` toggles it, and `canSelectCandidate` and `hide`
     * both check it.
     */
    var expanded by mutableStateOf(false)
    var queueTab by mutableStateOf(false)
    var keyboard by mutableStateOf(false); private set
    var status by mutableStateOf("说 Hi Sound / Hello Sound / Hey Sound 唤醒"); private set
    var answer by mutableStateOf(""); private set
    var webSources by mutableStateOf(JSONArray()); private set
    var failure by mutableStateOf(""); private set
    /**
     * A non-empty value means a local web search or weather question is waiting for an area. While
     * it is set, `arm` will not start wake listening and `hide` will not close the panel.
     */
    var localTopic by mutableStateOf(""); private set
    var areaLabel by mutableStateOf(""); private set
    var areaPermissionDenied by mutableStateOf(false); private set
    /**
     * The three derived flags nest. The area prompt shows only when not busy, and the usage hint
     * is further hidden while a weather question is pending.
     */
    val needsArea get() = localTopic.isNotEmpty()
    val showsAreaPrompt get() = needsArea && !busy
    val showsAreaUsageHint get() = showsAreaPrompt && !weatherPending
    val locatingArea get() = needsArea && phase == "permission"
    var notice by mutableStateOf(""); private set
    var query by mutableStateOf(""); private set
    var results by mutableStateOf<List<Track>>(emptyList()); private set
    var queue by mutableStateOf<List<Track>>(emptyList()); private set
    var total by mutableIntStateOf(0); private set
    var choosingPreset by mutableStateOf(false); private set
    val wakeReady get() = host.wakeAuthorized
    var wakeListening by mutableStateOf(false); private set
    /**
     * Candidates stay tappable while a reply is being spoken, but not during the other busy
     * phases.
     */
    val canSelectCandidate get() = expanded && rows.isNotEmpty() && (!busy || phase == "speaking")
    /**
     * Incremented on every `clearPresentation`, so observers can tell a reset happened even when
     * the cleared values equal the old ones.
     */
    var presentationRevision by mutableLongStateOf(0L); private set

    var deviceAvailable by mutableStateOf(false); private set
    var deviceStatus by mutableStateOf("连接音箱后自动开启监听"); private set
    var wakeEnabled by mutableStateOf(host.wakeEnabled); private set
    /**
     * "listening" is deliberately not here. Callers that must also exclude it check it separately,
     * as `arm` and `enableWake` do.
     */
    val busy get() = phase in setOf("permission", "processing", "searching", "executing", "speaking")
    /**
     * `hasMore` depends on the paging counters that `musicPage` updates. An empty page sets
     * `remoteLoaded` equal to `remoteTotal`, which ends paging.
     */
    val rows get() = if (queueTab) queue else results; val hasMore get() = host.signedIn && remoteLoaded < remoteTotal
    /**
     * `generation` is the turn ticket: `cancel` increments it, and every captured callback
     * compares against it. The lease fields hold the current speaker connection together with the
     * identity and device it was granted for.
     */
    @Volatile private var active = false; @Volatile private var generation = 0L; private var leaseToken = ""; private var leaseIdentity = ""; private var leaseDevice = ""
    /**
     * `profile` and `profileAge` cache the `/bootstrap` result for one identity. `resumeMarker`
     * holds what `host.pause` returned while playback was wanted, and `restore` hands it back once
     * and then clears it.
     */
    private var lease = ""; private var profile = ""; private var profileAge = 0L; private var resumeMarker: Long? = null
    /**
     * Incremented by `arm`, `setWake` and `cancel`, so callbacks from an older wake-engine start
     * see a mismatch and do nothing.
     */
    private var wakeAttempt = 0L
    /**
     * `local` is filled from `host.localSounds()` on first search only. `blocked` stops `arm`
     * after a wake failure or a lost lease until `open`, `close`, `setActive`, `contextChanged`,
     * `setWake` or wake authorization clears it.
     */
    private var local = emptyList<Track>(); private var remoteQuery = ""; private var artist = ""; private var page = 0; private var remoteTotal = 0; private var remoteLoaded = 0; private var blocked = false
    /**
     * `selected` is the id of the last track played. `preset` is the last preset sent, used to
     * cycle on "next". `presetTarget` is the query carried by a "choose" preset command.
     */
    private var selected = ""; private var preset = ""; private var presetTarget = ""
    private var weatherPending = false
    /**
     * Kept separately from `localTopic`, so a failed weather lookup can restore the question and
     * the area prompt for another try.
     */
    private var weatherQuestion = ""
    /**
     * `features` comes from `/bootstrap`, with `turnStream` and `transcriptOnly` added from
     * `/ai/capabilities`. `microphonePreparation` numbers each microphone start, so only the
     * latest 20-second watchdog can fire.
     */
    private var features = JSONObject(); private var wakeWords = listOf("Hi Sound", "Hello Sound", "Hey Sound"); private var stopStream: (() -> Unit)? = null; private var microphonePreparation = 0L
    /**
     * Snapshot of `host.intent` taken when the user speaks or types. `playAuthorized` abandons
     * playback if the host's intent has changed since.
     */
    private var turnIntent: Long? = null
    /**
     * `wakePreferenceRevision` is bumped by `setWake` and `enableWake`, which invalidates any
     * `authorizeWake` callback still pending from an earlier request.
     */
    private var wakePermissionPending = false; private var wakePreferenceRevision = 0L

    /**
     * Throws a user-facing message. Every caller wraps it in try/catch and passes the message to
     * `fail`.
     */
    private fun ready() { if (!active) error("对话已结束"); if (!host.signedIn) error("请先登录后使用 AI 对话。"); if (!host.ready) error("请先在系统蓝牙中连接音箱的音频通道。") }
    /**
     * Full check used by callbacks that talk to the server or speaker. Besides the ticket, the
     * same account and device must still be present and ready.
     */
    private fun valid(ticket: Long, identity: String, device: String) =
        active && ticket == generation && host.identity == identity && host.signedIn && host.ready && host.device == device
    /**
     * Ticket-only check, used where only turn staleness matters, such as `finish`, `hide` and
     * `areaFailed`.
     */
    private fun valid(ticket: Long) =
        active && ticket == generation

    /**
     * `opened` is computed before `active` is overwritten, so turning on an inactive or blocked
     * controller clears the block and re-arms wake. Turning it off cancels everything and hides
     * the panel.
     */
    fun setActive(value: Boolean) {
        val opened = !active || blocked
        active = value
        if (!value) {
            cancel(true); visible = false
        } else if (opened) {
            blocked = false; arm()
        }
    }

    /**
     * Cancels the turn whenever the host context changes. With `resetQueue`, per-account data is
     * dropped too: the queue, selection, cached profile, features and wake words.
     */
    fun contextChanged(resetQueue: Boolean = false) {
        cancel(true); visible = false; blocked = false
        if (resetQueue) { queue = emptyList(); selected = ""; profile = ""; features = JSONObject(); wakeWords = listOf("Hi Sound", "Hello Sound", "Hey Sound") }
        // Without music access, only tracks with local audio stay in the queue.
        if (!host.musicAllowed) queue = queue.filter { it.localAudio.isNotBlank() }
        arm()
    }

    /**
     * Leaving a page closes the assistant unless it is only listening for the wake word in the
     * background.
     */
    fun pageChanged() { if (!wakeListening || visible) close() }
    fun open() { cancel(true); host.beforeInteraction(); visible = true; blocked = false; listen() }
    fun openKeyboard() { cancel(true); host.beforeInteraction(); visible = true; keyboard = true; failure = ""; phase = "idle"; status = "输入想说的话或播放指令"; arm() }
    /**
     * Checked in order. A busy turn restarts; while listening, a tap ends capture; with results
     * present, a tap toggles the list; otherwise a new turn opens.
     */
    fun orbTap() { if (busy) open() else if (phase == "listening") host.finishCapture() else if (results.isNotEmpty()) { visible = true; expanded = !expanded } else open() }
    fun close() { cancel(true); visible = false; blocked = false; arm() }
    private fun restore() { resumeMarker?.let(host::restore); resumeMarker = null }
    /**
     * Pauses only if the host wants playback, so `restore` has something to resume afterwards.
     */
    private fun pause() { if (host.wanted) resumeMarker = host.pause() }

    /**
     * The ticket is bumped before the host is told to stop anything, so callbacks those stop calls
     * trigger are already stale and ignored. `release` then revokes the lease. With `clear`, the
     * on-screen reply, keyboard mode and turn intent are also wiped.
     */
    private fun cancel(clear: Boolean) {
        generation += 1; wakeAttempt += 1; wakePermissionPending = false; host.cancelRequests(); stopStream?.invoke(); stopStream = null; weatherPending = false; host.cancelVoice(); host.stopBrowser(); host.stopLocation(); host.stopWeather(); localTopic = ""; areaLabel = ""; areaPermissionDenied = false; wakeListening = false; deviceAvailable = false
        // The first unmet precondition decides the status: speaker connection, then sign-in, then
        // the wake preference.
        deviceStatus = if (!host.ready) "连接音箱后自动开启监听" else if (!host.signedIn) "登录后自动开启监听" else if (!wakeEnabled) "语音唤醒已关闭" else "正在验证音箱"
        restore(); release(); phase = "idle"; choosingPreset = false
        if (clear) { clearPresentation(); keyboard = false; turnIntent = null }
    }

    /**
     * With `keepPreset`, the preset chooser and its target survive. That is how `listen(keepPreset
     * = true)` after a preset change keeps the chooser on screen.
     */
    private fun clearPresentation(keepPreset: Boolean = false) {
        presentationRevision += 1
        results = emptyList(); expanded = false; queueTab = false; answer = ""; webSources = JSONArray(); failure = ""; notice = ""; query = ""; total = 0
        remoteQuery = ""; artist = ""; page = 0; remoteLoaded = 0; remoteTotal = 0
        localTopic = ""; areaLabel = ""; areaPermissionDenied = false
        status = "说 Hi Sound / Hello Sound / Hey Sound 唤醒"
        if (!keepPreset) { choosingPreset = false; presetTarget = "" }
    }
    /**
     * Stops any stream and speech, shows the message and resumes paused playback. Re-arming runs
     * before the hide check, and an auto-hide is scheduled only when wake has not been blocked.
     */
    private fun fail(message: String) { stopStream?.invoke(); stopStream = null; host.cancelVoice(); phase = "failed"; failure = message; visible = true; restore(); arm(); if (!blocked) hide(generation) }

    /**
     * Bumping both counters drops pending authorization and wake-engine callbacks from the old
     * preference before the new one takes effect.
     */
    fun setWake(value: Boolean) {
        wakePreferenceRevision += 1
        wakeAttempt += 1
        if (wakePermissionPending) { wakePermissionPending = false; phase = "idle" }
        wakeEnabled = value; host.wakeEnabled = value; blocked = false; host.stopWake(); wakeListening = false
        if (value) enableWake() else deviceStatus = "语音唤醒已关闭"
    }

    /**
     * Ignored during an active turn or capture. Otherwise it records the ticket, account, device
     * and a new revision, so a late permission answer is applied only if nothing changed
     * meanwhile.
     */
    fun enableWake() {
        if (busy || phase == "listening") return
        val ticket = generation; val identity = host.identity; val device = host.device
        val revision = ++wakePreferenceRevision
        try {
            ready()
            // Already authorized: persist the preference and arm at once, with no permission
            // phase.
            if (host.wakeAuthorized) { wakeEnabled = true; host.wakeEnabled = true; blocked = false; arm(); return }
            phase = "permission"; wakePermissionPending = true
            // On grant, the preference is saved and wake is armed. On denial, the host's message
            // goes to `fail`. Both callbacks are ignored if the turn, account, device or
            // preference revision has moved on.
            host.authorizeWake({ if (valid(ticket, identity, device) && revision == wakePreferenceRevision) { wakePermissionPending = false; wakeEnabled = true; host.wakeEnabled = true; blocked = false; phase = "idle"; arm() } }, { if (valid(ticket, identity, device) && revision == wakePreferenceRevision) { wakePermissionPending = false; fail(it) } })
        } catch (error: Exception) { fail(error.message ?: "无法开启语音唤醒") }
    }

    /**
     * Each guard is a state in which background wake listening must not run: inactive, blocked,
     * already listening, disabled, signed out, no speaker, mid-turn, capturing, or waiting for an
     * area.
     */
    private fun arm() {
        if (!active || blocked || wakeListening || !wakeEnabled || !host.signedIn || !host.ready || busy || phase == "listening" || needsArea) return
        // Without microphone authorization, only the status changes; nothing is started.
        if (!host.wakeAuthorized) { deviceStatus = "允许麦克风后可使用本地离线唤醒"; return }
        // `attempt` identifies this start. Any later `arm`, `setWake` or `cancel` makes every
        // callback from this start a no-op.
        val ticket = generation; val identity = host.identity; val device = host.device; val attempt = ++wakeAttempt
        // After the 350 ms delay, every condition is checked again, because the turn, preference
        // or permission may have changed while waiting.
        host.later(350) {
            if (!valid(ticket, identity, device) || !wakeEnabled || !host.wakeAuthorized || attempt != wakeAttempt || busy || phase == "listening" || needsArea || wakeListening) return@later
            deviceAvailable = true; deviceStatus = "正在准备本地唤醒"
            // The host receives the wake words, a still-wanted predicate, and callbacks for
            // started, detected and error, each guarded by the same ticket and attempt.
            host.startWake(
                wakeWords,
                { valid(ticket, identity, device) && wakeEnabled && host.wakeAuthorized && attempt == wakeAttempt },
                { if (valid(ticket, identity, device) && wakeEnabled && host.wakeAuthorized && attempt == wakeAttempt) { wakeListening = true; deviceStatus = "正在监听，说 Hi Sound 唤醒" } },
                {
                    // A detection counts only while background listening is confirmed and no turn
                    // is running.
                    if (valid(ticket, identity, device) && wakeEnabled && host.wakeAuthorized && attempt == wakeAttempt && wakeListening && !busy) {
                        // Everything still running is cancelled first, so the wake turn starts
                        // from a fresh generation.
                        cancel(true); blocked = false; visible = true; keyboard = false
                        // `current` is the generation after `cancel`, which is why the greeting
                        // callbacks do not use the older `ticket`.
                        val current = generation
                        phase = "permission"; status = "正在准备麦克风"
                        // The lease is obtained, a greeting is spoken, and then the microphone
                        // opens. `continueAfterSpeechError` lets the microphone open even if the
                        // greeting fails to play.
                        context(current, identity, device) { say(tr("我在，请说。"), current, identity, device, continueAfterSpeechError = true) { listen() } }
                    }
                },
                { if (valid(ticket, identity, device) && wakeEnabled && host.wakeAuthorized && attempt == wakeAttempt) { wakeListening = false; blocked = true; deviceStatus = it; if (visible) fail(it) } }
            )
        }
    }

    /**
     * Starts a spoken turn. The display is cleared, and the ticket, account and device are
     * captured for every callback below.
     */
    private fun listen(keepPreset: Boolean = false) {
        clearPresentation(keepPreset); val ticket = generation; val identity = host.identity; val device = host.device
        try {
            // Wake listening is stopped first so the microphone is free for capture.
            ready(); host.stopWake(); wakeListening = false; phase = "permission"; status = "正在准备麦克风"; failure = ""
            val watchdog = ++microphonePreparation
            // If the microphone still has not reported ready after 20 seconds, the turn is
            // cancelled without clearing the display and shown as failed. A later `listen` makes
            // this watchdog stale through `microphonePreparation`.
            host.later(20_000) { if (watchdog == microphonePreparation && valid(ticket, identity, device) && phase == "permission") { cancel(false); fail("麦克风启动失败，请重试") } }
            context(ticket, identity, device) {
                // Playback is paused only after the lease is confirmed. The marker is kept for
                // `restore`.
                pause()
                // Host-side recognition is tried first and delivers text straight to `run`. A true
                // return means it handled the turn, so raw capture is skipped.
                val recognizerHandled = host.recognizeText({ valid(ticket, identity, device) }, { if (valid(ticket, identity, device)) status = it }, { if (valid(ticket, identity, device)) { turnIntent = host.intent; phase = "listening"; status = "可以说话了，点击小球结束" } }, { if (valid(ticket, identity, device)) run(it, null) }, { if (valid(ticket, identity, device)) fail(it) })
                if (recognizerHandled) return@context
                // A null buffer means capture ended without audio, which closes the assistant.
                // Only an even byte count from 3,200 to 320,000 is sent. For example, 3,201 bytes
                // or 1,000 bytes produce the "didn't catch that" failure.
                host.capture({ valid(ticket, identity, device) }, { if (valid(ticket, identity, device)) { turnIntent = host.intent; phase = "listening"; status = "可以说话了，点击小球结束" } }, { pcm -> if (valid(ticket, identity, device)) if (pcm == null) close() else if (pcm.size in 3_200..320_000 && pcm.size % 2 == 0) run(null, pcm) else fail("没有听清，请再说一次。") }, { if (valid(ticket, identity, device)) fail(it) })
            }
        } catch (error: Exception) { fail(error.message ?: "无法开始对话") }
    }

    /**
     * Blank text or more than 300 characters is ignored without feedback. Accepted text cancels
     * any running turn and is sent in keyboard mode.
     */
    fun sendText(text: String) {
        if (text.isBlank() || text.length > 300) return
        cancel(true); host.beforeInteraction(); visible = true; keyboard = true; pause()
        turnIntent = host.intent; run(text, null)
    }

    /**
     * Sends one turn, either text or recorded audio, to the server and dispatches whatever comes
     * back.
     */
    private fun run(text: String?, pcm: ByteArray?) {
        val ticket = generation; val identity = host.identity; val device = host.device
        try {
            // The previous reply, sources and candidates are cleared before the request, so
            // nothing stale shows during processing.
            ready(); phase = "processing"; status = "收到，稍等一下。"; failure = ""; answer = ""; areaLabel = ""; webSources = JSONArray(); results = emptyList(); expanded = false
            context(ticket, identity, device) {
                val requestId = UUID.randomUUID().toString()
                // Every request carries a fresh request id, which the response must echo, plus the
                // current lease id and token.
                val body = JSONObject().put("requestId", requestId).put("interactionVersion", 2).put("clientChannel", "supersound-native")
                    .put("clientCapabilities", JSONArray(AssistantCommand.capabilities)).put("platform", "android").put("locale", NativeLocale.code).put("connectionId", lease).put("connectionToken", leaseToken)
                // Audio goes through `host.encodePcm` together with a speech language derived from
                // the app locale.
                if (text != null) body.put("text", text); if (pcm != null) body.put("audio", host.encodePcm(pcm)).put("language", LanguagePolicy.speechLocale(NativeLocale.code))
                // Typed text streams when the server supports it.
                if (pcm == null && features.optBoolean("turnStream")) { streamTurn(body, requestId, ticket, identity, device); return@context }
                // Audio with transcript-only support is first turned into text, so the real turn
                // can then stream through the text path.
                if (pcm != null && features.optBoolean("turnStream") && features.optBoolean("transcriptOnly")) {
                    body.put("transcriptOnly", true)
                    host.request("/ai/recognize", "POST", body, { response ->
                        if (valid(ticket, identity, device)) try {
                            val command = response.optJSONObject("command")
                            // The transcript-only reply must echo the request id, say its source
                            // is "transcript", and carry a placeholder command with exactly the
                            // keys action, query and value, where action is "none" and the other
                            // two are empty. Anything else fails as an incompatible protocol.
                            if (response.optString("requestId") != requestId || response.optString("source") != "transcript" || command == null || command.keys().asSequence().toSet() != setOf("action", "query", "value") || command.optString("action") != "none" || command.optString("query").isNotEmpty() || command.optString("value").isNotEmpty()) error("语音服务协议不兼容，请重试")
                            val transcript = response.getString("text")
                            // A blank transcript or one over 300 characters fails through `check`,
                            // whose default message `fail` then shows.
                            check(transcript.isNotBlank() && transcript.length <= 300)
                            // Re-entering `run` with text builds a new request id and, given
                            // turnStream, takes the streaming path.
                            run(transcript, null)
                        } catch (error: Exception) { fail(error.message ?: "语音识别失败") }
                    }, { if (valid(ticket, identity, device)) fail(it) })
                    return@context
                }
                // Non-streaming path: text goes to `/ai/command`, audio to `/ai/recognize`. Both
                // answer with a transcript and a command.
                host.request(if (pcm == null) "/ai/command" else "/ai/recognize", "POST", body, { response ->
                    if (!valid(ticket, identity, device)) return@request
                    try {
                        // An unmatched request id is treated as an incomplete reply, not as a
                        // stale one.
                        if (response.opt("requestId") != requestId) error("服务返回不完整，请稍后重试。")
                        val transcript = response.optString("text")
                        // If the user only said the wake word, the assistant greets again and
                        // reopens the microphone instead of executing anything.
                        if (AssistantSounds.wakeOnly(transcript, wakeWords)) {
                            say(tr("我在，请说。"), ticket, identity, device) { listen() }
                        } else execute(AssistantCommand.parse(response.getJSONObject("command")), ticket, identity, device)
                    } catch (error: Exception) { fail(error.message ?: "指令执行失败") }
                }, { if (valid(ticket, identity, device)) fail(it) })
            }
        } catch (error: Exception) { fail(error.message ?: "无法开始对话") }
    }

    /**
     * Consumes a server-sent turn. Chat text arrives as deltas for display and as indexed
     * sentences that are spoken one at a time while the stream is still open. A non-chat command
     * is executed only after the stream completes.
     */
    private fun streamTurn(body: JSONObject, requestId: String, ticket: Long, identity: String, device: String) {
        // Sentences wait here while an earlier one is still playing.
        val sentences = ArrayDeque<String>()
        // Events must arrive as meta, action, then delta/sentence (chat only), then done.
        var playing = false; var streamComplete = false; var doneReceived = false; var streamFinished = false; var meta = false; var action = false; var chat = false
        // In keyboard mode a speech error keeps the text reply instead of failing the turn.
        var speechFailed = false
        // `index` is the next sentence number expected. `spoken` collects all sentence texts, to
        // be compared with the displayed answer.
        var command: AssistantCommand? = null; var index = 0; val spoken = StringBuilder()
        // Plays at most one sentence at a time. When the queue is empty and the stream has both
        // delivered "done" and closed, a chat turn ends: keyboard mode keeps the reply, voice mode
        // listens again.
        fun pump() {
            if (streamFinished || !valid(ticket, identity, device) || playing) return
            // After a speech error in keyboard mode, no further sentences are spoken. The text
            // reply is kept once the stream finishes.
            if (speechFailed) {
                sentences.clear()
                if (doneReceived && streamComplete && chat) retainCompletedTextReply(ticket)
                return
            } else if (sentences.isEmpty()) {
                if (doneReceived && streamComplete && chat) {
                    if (keyboard) finish(ticket, Completion.CHAT)
                    else listen()
                }
                return
            }
            // `playing` blocks re-entry until this sentence's completion or error callback runs
            // `pump` again.
            playing = true; phase = "speaking"
            val sentence = sentences.removeFirst(); var done = false
            // `done` makes each sentence's callbacks act once. A speech error in keyboard mode
            // switches to a text-only reply; in voice mode it ends the stream as failed.
            host.speak(sentence, { !done && valid(ticket, identity, device) }, { if (!done && valid(ticket, identity, device)) { done = true; playing = false; pump() } }, { if (!done && valid(ticket, identity, device)) { done = true; playing = false; if (keyboard) { speechFailed = true; host.cancelVoice(); phase = "processing"; status = "正在回答"; pump() } else { streamFinished = true; fail(it) } } })
        }
        // Any exception thrown here is caught by the stream callback, which stops the stream and
        // fails the turn. Every event must echo the request id and arrive before "done".
        fun handle(event: String, data: JSONObject) {
            if (doneReceived) error("实时回答已结束")
            if (data.opt("requestId") != requestId) error("实时回答请求不匹配")
            when (event) {
                "meta" -> {
                    // "meta" must come first and only once.
                    if (meta || action) error("Check failed."); meta = true
                }
                "action" -> {
                    // Exactly one "action" must follow "meta".
                    if (!meta || action) error("Check failed.")
                    action = true; val next = data.getJSONObject("command")
                    // A chat reply is only allowed when the chat feature is not disabled, and it
                    // must carry empty query and value. Any other command is parsed now and
                    // executed after the stream completes.
                    if (next.opt("action") == "chat.reply") {
                        if (!features.optBoolean("chat", true)) error("Check failed.")
                        if (next.keys().asSequence().toSet() != setOf("action", "query", "value") || next.opt("query") != "" || next.opt("value") != "") error("Check failed.")
                        chat = true; status = "正在回答"
                    } else command = AssistantCommand.parse(next)
                }
                "delta" -> { if (!meta || !action || !chat) error("Check failed."); answer += data.opt("text") as? String ?: error("实时回答格式不正确"); if (answer.length > 500) error("Check failed.") }
                "sentence" -> { if (!meta || !action || !chat || index >= 128 || data.opt("index") != index++) error("Check failed."); val text = data.opt("text") as? String ?: error("实时回答格式不正确"); if (text.isBlank() || text.length > 500) error("Check failed."); spoken.append(text); if (spoken.length > 500) error("Check failed."); if (!streamSpeechKey(answer).startsWith(streamSpeechKey(spoken.toString()))) error("Check failed."); sentences.add(text); pump() }
                "done" -> {
                    // "done" is only valid after both "meta" and "action".
                    if (!meta || !action) error("Check failed.")
                    // For chat, the final text must equal the streamed answer, and the spoken
                    // sentences must cover it exactly, ignoring whitespace. For a command, the
                    // final text must be empty.
                    if (chat) { if (data.opt("text") != answer || streamSpeechKey(spoken.toString()) != streamSpeechKey(answer) || answer.isBlank()) error("Check failed.") } else if (data.opt("text") != "") error("Check failed.")
                    doneReceived = true
                }
                "error" -> { streamFinished = true; fail(data.optString("message", data.optString("msg", "实时回答失败，请重试"))) }
                else -> error("Invalid stream event")
            }
        }
        // Completion is accepted only after "done". A chat turn then drains the remaining
        // sentences, while a command turn executes now. A close before "done" fails the turn as
        // interrupted.
        stopStream = host.stream(body, { event, data -> if (!streamFinished && valid(ticket, identity, device)) try { handle(event, data) } catch (error: Exception) { streamFinished = true; fail(error.message ?: "实时回答格式不正确") } }, { if (!streamFinished && !streamComplete && valid(ticket, identity, device)) try { if (!doneReceived) error("实时回答中断，请重试"); streamComplete = true; stopStream = null; if (chat) pump() else execute(command ?: error("Required value was null."), ticket, identity, device) } catch (error: Exception) { streamFinished = true; fail(error.message ?: "实时回答格式不正确") } }, { if (!streamFinished && valid(ticket, identity, device)) { streamFinished = true; fail(it) } })
    }

    /**
     * Whitespace-free form of a text, so sentence splitting that drops or adds spaces still
     * matches the answer.
     */
    private fun streamSpeechKey(value: String) =
        value.filterNot(Char::isWhitespace)

    /**
     * Dispatches one parsed command. Errors thrown here reach the caller's try/catch and show
     * through `fail`.
     */
    private fun execute(commandValue: AssistantCommand, ticket: Long, identity: String, device: String) {
        // A web search that reads as a weather question is redirected to the weather flow before
        // any other check.
        if (commandValue.action in setOf("web.search", "web.search.local") && WeatherQuestion.isWeather(commandValue.query)) {
            execute(AssistantCommand("weather.query", commandValue.query, ""), ticket, identity, device)
            return
        }
        if (!valid(ticket, identity, device)) return
        // Each action family maps to a feature flag. A flag blocks only when the bootstrap
        // features include it set to false, so a missing flag allows the action.
        val feature = when {
            commandValue.action.startsWith("music.") -> "catalog"
            commandValue.action in setOf("web.search", "web.search.local") -> "webSearch"
            commandValue.action in setOf("chat.reply", "time.now") -> "chat"
            commandValue.action.startsWith("light.") || commandValue.action == "sound.preset" -> "deviceControl"
            else -> ""
        }
        if (features.has(feature) && !features.optBoolean(feature)) error("当前应用未开放此功能。")
        // Each branch either finishes synchronously through `executeComplete` or `finish`, or
        // starts host work whose callback does. Unknown actions fail with a "not supported"
        // message.
        when (commandValue.action) {
            "time.now" -> { answer = AssistantClock.reply(); status = "当前时间"; say(answer, ticket, identity, device, completedTextReply = true) { if (keyboard) finish(ticket, Completion.CHAT) else listen() }; return }
            "assistant.close" -> { close(); return }
            "chat.reply" -> { answer = commandValue.value.replace("听哒", "SuperSound"); say(answer, ticket, identity, device, completedTextReply = true) { if (keyboard) finish(ticket, Completion.CHAT) else listen() }; return }
            "player.pause" -> { resumeMarker = null; host.pause(); status = "已暂停播放。"; executeComplete(ticket, identity, device); return }
            "player.resume" -> { if (host.tracks.isEmpty()) error("请先选择要播放的声音。"); resumeMarker = null; host.resume(); status = "继续播放。"; executeComplete(ticket, identity, device); return }
            "player.stop" -> { resumeMarker = null; host.stop(); status = "已停止播放。"; executeComplete(ticket, identity, device); return }
            "light.brightness", "light.color", "light.on", "light.off", "light.next" -> {
                // Light commands need the BLE control channel, not only the audio connection.
                if (!host.controlReady) error("请先连接支持控制协议的 BLE 音箱")
                phase = "executing"
                // Brightness and color carry their value in the command string, so brightness with
                // value 50 becomes "brightness.50". Other light actions are sent by their action
                // name.
                val command = when (commandValue.action) {
                    "light.brightness" -> "brightness.${commandValue.value}"
                    "light.color" -> "color.${commandValue.value}"
                    else -> commandValue.action
                }
                // `sent` reports whether the speaker took the command. Success finishes the turn
                // without speaking the status.
                host.control(command) { sent ->
                    if (!valid(ticket, identity, device)) return@control
                    if (sent) {
                        status = "指令已发送。"
                        executeComplete(ticket, identity, device, speak = false)
                    } else fail("指令发送失败，请重试")
                }
                return
            }
            "music.search", "music.play", "music.recommend" -> {
                // Music search, play and recommend share one search. The preset chooser is
                // dismissed.
                phase = "searching"; status = "思考中"; choosingPreset = false; val command = commandValue; val recommend = command.action == "music.recommend"
                search(command.query, command.value, recommend, ticket, identity, device) { rowsValue ->
                    if (rowsValue.isEmpty() && !hasMore) {
                        // With nothing found and no more pages, "no match" is spoken in most
                        // cases. Recommendations are suggested instead only when a remote search
                        // succeeded with a total of zero, the command was not a recommendation,
                        // and it was not a sleep query without an artist.
                        if (recommend || page <= 0 || remoteTotal != 0 || remoteLoaded != 0 || (command.value.isBlank() && AssistantSounds.isSleepQuery(command.query))) {
                            status = "当前 SuperSound 曲库没有找到匹配的声音。"; say(tr(status), ticket, identity, device) { finish(ticket, Completion.NO_MATCH) }
                        } else suggestAfterMissingSong(ticket, identity, device)
                        return@search
                    }
                    // Candidates are shown, labelled either as recommendations or with the user's
                    // query.
                    results = rowsValue; expanded = true; queueTab = false; query = if (recommend) "推荐声音" else command.query
                    // A recommendation plays its first row only when the value is "play".
                    // "music.play" autoplays only once every page is loaded, using the candidate
                    // `AssistantSounds.autoplayCandidate` picks.
                    val autoplay = if (recommend) rowsValue.firstOrNull()?.takeIf { command.value == "play" } else if (command.action == "music.play" && !hasMore) AssistantSounds.autoplayCandidate(command.query, command.value, rowsValue) else null
                    if (autoplay != null) play(autoplay, ticket, identity, device) { status = "开始播放啦。"; expanded = false; executeComplete(ticket, identity, device) }
                    else { status = if (rowsValue.isEmpty()) "请稍候" else "找到 $total 个声音，请选择。"; executeComplete(ticket, identity, device) }
                }
                return
            }
            "player.volume.step" -> { host.volumeStep = commandValue.value.toInt(); status = "音量调整步长已设置为 ${commandValue.value}%。"; executeComplete(ticket, identity, device); return }
            "player.volume.adjust", "player.volume" -> {
                // "up" and "down" use the host's step clamped to 1 to 100. Any other value is
                // parsed as an integer percentage, and a non-numeric one throws.
                val delta = when (commandValue.value) { "up" -> host.volumeStep.coerceIn(1, 100); "down" -> -host.volumeStep.coerceIn(1, 100); else -> commandValue.value.toInt() }
                // "player.volume" sets an absolute level, while adjust is relative; both are
                // clamped to 0 to 1. At volume 0.4 with step 10, "up" gives 0.5, and
                // "player.volume" with "30" gives 0.3.
                host.volume((if (commandValue.action == "player.volume") delta / 100f else host.volume + delta / 100f).coerceIn(0f, 1f)); status = "播放音量 ${round(host.volume * 100).toInt()}%。"; executeComplete(ticket, identity, device); return
            }
            "player.next", "player.previous" -> {
                if (queue.isEmpty()) error("请先选择要播放的声音。")
                // If the selected track is not in the queue, navigation starts from index 0.
                val current = queue.indexOfFirst { it.id == selected }.coerceAtLeast(0)
                // Adding `lastIndex` steps back by one modulo the size. With three tracks and
                // current 0, "previous" gives (0 + 2) % 3 = 2, and "next" from 2 wraps to 0.
                val target = (current + if (commandValue.action == "player.next") 1 else queue.lastIndex) % queue.size
                // When moving between two sleep tracks, the current one is first removed from the
                // host.
                if (queue[current].kind == PlaybackKind.SLEEP && queue[target].kind == PlaybackKind.SLEEP && selected.isNotBlank()) host.remove(selected)
                // `preserveQueue` stops `playAuthorized` from replacing the queue with the visible
                // results.
                play(queue[target], ticket, identity, device, preserveQueue = true) { status = "已切换声音。"; executeComplete(ticket, identity, device) }
                return
            }
            "sleep.timer.set" -> { if (host.tracks.isEmpty()) error("请先选择要播放的声音。"); host.timer(commandValue.value.toInt()); status = "已设置 ${commandValue.value} 秒后停止播放。"; executeComplete(ticket, identity, device); return }
            "sleep.timer.cancel" -> { host.timer(0); status = "已关闭睡眠定时。"; executeComplete(ticket, identity, device); return }
            "sleep.timer.status" -> { status = host.timerRemaining?.let { "睡眠定时还剩 $it 秒。" } ?: "当前没有睡眠定时。"; executeComplete(ticket, identity, device); return }
            "sound.preset" -> {
                // Presets are sent over the BLE control channel, so they need it like the light
                // commands.
                if (!host.controlReady) error("请先连接支持控制协议的 BLE 音箱")
                // "choose" only opens the preset chooser and remembers the query for
                // `selectPreset`.
                if (commandValue.value == "choose") { choosingPreset = true; presetTarget = commandValue.query; status = "请选择音效。"; executeComplete(ticket, identity, device); return }
                if (commandValue.query == "phone") error("当前播放通道不支持手机 EQ，请使用音箱音效。")
                // "next" moves to the preset after the last one sent. An empty or unknown `preset`
                // has index -1, so it starts at the first entry.
                val next = if (commandValue.value == "next") SpeakerActions.presets.let { it[(it.indexOf(preset) + 1) % it.size] } else commandValue.value
                phase = "executing"
                host.control("eq.$next") { sent ->
                    if (valid(ticket, identity, device)) if (sent) { preset = next; choosingPreset = false; status = "音效指令已发送。"; executeComplete(ticket, identity, device, speak = false) } else fail("指令发送失败，请重试")
                }
                return
            }
            "web.search", "web.search.local" -> {
                when (commandValue.action) {
                "web.search" -> { searchWeb(commandValue.query, ticket, identity, device); return }
                "web.search.local" -> {
                    // A local search first needs an area. If location is already authorized it is
                    // fetched right away; otherwise the area prompt is shown, spoken in voice mode
                    // only.
                    localTopic = commandValue.query; status = "查询当地内容需要所在区域，可使用定位或手动输入城市。"; phase = "idle"; restore()
                    if (host.locationAuthorized) requestCurrentArea(ticket, identity, device)
                    else {
                        if (!keyboard) say(tr(status), ticket, identity, device) { finish(ticket, Completion.AREA) }
                        return
                    }
                    return
                }
                }
            }
            "weather.query" -> {
                // Invalid weather questions throw here, before any state changes.
                WeatherQuestion.validateQuestion(commandValue.query)
                // Setting `localTopic` makes the area prompt show for a weather question too.
                weatherPending = true; weatherQuestion = commandValue.query; localTopic = commandValue.query
                // Questions that imply the user's own location fetch it at once; others wait for a
                // typed city or a tap on locate.
                if (WeatherQuestion.defaultsToCurrentLocation(commandValue.query)) {
                    requestCurrentArea(ticket, identity, device)
                } else {
                    status = "请确认要查询天气的城市；时间按问题中的日期，未指定则查询实况。可手动输入或点击定位。"
                    phase = "idle"; restore()
                }
                return
            }
            else -> { fail("暂不支持这条指令，请换一种说法。"); return }
        }
    }
    /**
     * Chooses the ending from what is on screen: the preset chooser, the candidate list, or
     * neither, which closes. The status is spoken first unless `speak` is false.
     */
    private fun executeComplete(ticket: Long, identity: String, device: String, speak: Boolean = true) {
        if (!valid(ticket, identity, device)) return
        val afterAction = when { choosingPreset -> Completion.PRESET; expanded -> Completion.CANDIDATES; else -> Completion.ACTION }
        if (speak) say(tr(status), ticket, identity, device) { finish(ticket, afterAction) } else finish(ticket, afterAction)
    }

    /**
     * Builds the local part of the results. A recommendation takes two random sounds with local
     * audio, an artist query has no local matches, and anything else uses
     * `AssistantSounds.search`. The remote paging state is reset for the new query.
     */
    private fun search(needed: String, artist: String, recommend: Boolean, ticket: Long, identity: String, device: String, completion: (List<Track>) -> Unit) {
        if (local.isEmpty()) local = host.localSounds()
        val localRows = if (recommend) local.filter { it.localAudio.isNotBlank() }.shuffled().take(2) else if (artist.isNotBlank()) emptyList() else AssistantSounds.search(needed, local); remoteQuery = needed; this.artist = if (recommend) "" else artist; page = 0; remoteTotal = 0; remoteLoaded = 0
        host.refreshMusicAccess({ valid(ticket, identity, device) }, {
            if (!valid(ticket, identity, device)) return@refreshMusicAccess
            // Without music access, only local rows are returned and the total counts them alone.
            if (!host.musicAllowed) { total = localRows.size; completion(localRows); return@refreshMusicAccess }
            // Local rows come first and duplicates by id are dropped. With 2 local rows, a remote
            // total of 45 and 20 loaded, 22 rows show and the total is 22 + 25 = 47.
            // Recommendations are capped at 2.
            musicPage(1, ticket, identity, device, { cloud -> val merged = (localRows + cloud).distinctBy { it.id }; total = if (recommend) minOf(2, merged.size) else merged.size + (remoteTotal - remoteLoaded).coerceAtLeast(0); completion(if (recommend) merged.take(2) else merged) }) { fallback(localRows, completion, it) }
        }) { if (valid(ticket, identity, device)) fallback(localRows, completion, it) }
    }
    /**
     * A remote failure is reported only when there is nothing local to fall back on. Otherwise the
     * local rows show with a notice.
     */
    private fun fallback(localRows: List<Track>, completion: (List<Track>) -> Unit, message: String) { if (localRows.isEmpty()) fail(message) else { notice = "音乐搜索暂时不可用，先显示助眠声音。"; total = localRows.size; completion(localRows) } }
    /**
     * Clears the failed search and asks the content endpoint for up to 3 recommendations to offer
     * instead. Every failure in this path ends as "no match".
     */
    private fun suggestAfterMissingSong(ticket: Long, identity: String, device: String) {
        page = 0; remoteTotal = 0; remoteLoaded = 0; remoteQuery = ""; artist = ""; results = emptyList(); total = 0; expanded = false; queueTab = false
        host.refreshMusicAccess({ valid(ticket, identity, device) }, {
            if (!valid(ticket, identity, device)) return@refreshMusicAccess
            if (!host.musicAllowed) { noMatch(ticket, identity, device); return@refreshMusicAccess }
            val size = 3
            host.request("/content?side=B&platform=android&locale=${NativeLocale.code}&page=1&pageSize=$size", done = { response ->
                if (!valid(ticket, identity, device)) return@request
                try { if (!host.musicAllowed) { noMatch(ticket, identity, device); return@request }; val source = (response.optJSONArray("rows") ?: response.optJSONArray("items")) ?: error("Invalid recommendations"); val safe = JSONArray(); for (i in 0 until source.length()) source.optJSONObject(i)?.let { if (it.optString("id").isNotBlank() && it.optString("title").isNotBlank() && it.optString("side") == "B" && it.optBoolean("available") && it.optString("localAudio").isBlank()) safe.put(it) }; val rowsValue = trackRows(safe).distinctBy { it.id }.take(size); if (rowsValue.isEmpty()) noMatch(ticket, identity, device) else { results = rowsValue; total = rowsValue.size; expanded = true; query = "推荐声音"; status = "没有找到这首歌，推荐以下歌曲，请选择播放。"; say(tr(status), ticket, identity, device) { finish(ticket, Completion.CANDIDATES) } } } catch (_: Exception) { noMatch(ticket, identity, device) }
            }, error = { if (valid(ticket, identity, device)) noMatch(ticket, identity, device) })
        }) { if (valid(ticket, identity, device)) noMatch(ticket, identity, device) }
    }

    /**
     * Speaks the no-match status and ends with NO_MATCH, which listens again in voice mode.
     */
    private fun noMatch(ticket: Long, identity: String, device: String) {
        if (!valid(ticket, identity, device)) return
        status = "当前 SuperSound 曲库没有找到匹配的声音。"
        say(tr(status), ticket, identity, device) { finish(ticket, Completion.NO_MATCH) }
    }
    /**
     * A blank query uses the recommendation endpoint without paging. Otherwise it fetches catalog
     * page `target`, 20 rows at a time, for the query and artist.
     */
    private fun musicPage(target: Int, ticket: Long, identity: String, device: String, success: (List<Track>) -> Unit, failure: (String) -> Unit) {
        host.refreshMusicAccess({ valid(ticket, identity, device) }, {
            if (!valid(ticket, identity, device)) return@refreshMusicAccess
            if (!host.musicAllowed) { success(emptyList()); return@refreshMusicAccess }
            val encoded = URLEncoder.encode(remoteQuery, "UTF-8"); val encodedArtist = URLEncoder.encode(artist, "UTF-8"); val path = if (remoteQuery.isBlank()) "/ai/recommend?side=B&platform=android&locale=${NativeLocale.code}" else "/ai/catalog?side=B&platform=android&locale=${NativeLocale.code}&query=$encoded&artist=$encodedArtist&page=$target&pageSize=20"
            // The reported total may not be smaller than the page, and an empty page marks
            // everything as loaded so `hasMore` turns false. Only rows with an id and title, side
            // "B", available, and no local audio are kept.
            host.request(path, done = { response -> if (!valid(ticket, identity, device)) return@request; try { if (!host.musicAllowed) { success(emptyList()); return@request }; val source = response.optJSONArray("rows") ?: response.optJSONArray("items") ?: error("服务返回不完整，请稍后重试。"); val serviceTotal = response.getInt("total"); if (serviceTotal < source.length()) error("Check failed."); page = target; remoteTotal = serviceTotal; remoteLoaded += source.length(); if (source.length() == 0) remoteLoaded = remoteTotal; val safe = JSONArray(); for (i in 0 until source.length()) source.optJSONObject(i)?.let { if (it.optString("id").isNotBlank() && it.optString("title").isNotBlank() && it.optString("side") == "B" && it.optBoolean("available") && it.optString("localAudio").isBlank()) safe.put(it) }; success(trackRows(safe)) } catch (error: Exception) { failure(error.message ?: "服务返回不完整，请稍后重试。") } }, error = { if (valid(ticket, identity, device)) failure(it) })
        }, { if (valid(ticket, identity, device)) failure(it) })
    }

    /**
     * Loads the next remote page into the visible list and recomputes the total from the rows not
     * yet loaded. Wake listening is stopped first.
     */
    fun more() { if (busy || !hasMore) return; stopWakeForMicrophone(); phase = "searching"; failure = ""; val ticket = generation; musicPage(page + 1, ticket, host.identity, host.device, { next -> results = (results + next).distinctBy { it.id }; total = results.size + (remoteTotal - remoteLoaded).coerceAtLeast(0); phase = "idle"; arm() }, {
        fail(
            it
        )
    }) }

    /**
     * Only a row currently shown can be chosen, and only while selection is allowed.
     */
    fun select(track: Track) {
        if (!canSelectCandidate) return
        if (rows.none { it.id == track.id }) return
        // `cancel(false)` keeps the candidate list on screen, and a new turn intent is captured
        // for `playAuthorized`.
        cancel(false); stopWakeForMicrophone(); phase = "executing"; failure = ""; turnIntent = host.intent
        val ticket = generation; val identity = host.identity; val device = host.device
        try {
            context(ticket, identity, device) {
                // After playback starts, the status is spoken and the assistant closes.
                play(track, ticket, identity, device) { status = "开始播放啦。"; say(tr(status), ticket, identity, device) { close() } }
            }
        } catch (error: Exception) { fail(error.message ?: "无法开始播放") }
    }

    /**
     * Tracks with local audio skip the music-access refresh.
     */
    private fun play(row: Track, ticket: Long, identity: String, device: String, preserveQueue: Boolean = false, completion: () -> Unit) {
        if (row.localAudio.isNotBlank()) { playAuthorized(row, ticket, identity, device, preserveQueue, completion); return }
        host.refreshMusicAccess({ valid(ticket, identity, device) }, {
            if (!valid(ticket, identity, device)) return@refreshMusicAccess
            try { playAuthorized(row, ticket, identity, device, preserveQueue, completion) } catch (error: Exception) { fail(error.message ?: "操作失败") }
        }) { if (valid(ticket, identity, device)) fail(it) }
    }

    /**
     * Cloud tracks need music access, checked again here after the refresh.
     */
    private fun playAuthorized(row: Track, ticket: Long, identity: String, device: String, preserveQueue: Boolean = false, completion: () -> Unit) {
        if (!valid(ticket, identity, device)) return
        if (row.localAudio.isBlank() && !host.musicAllowed) error("当前账号没有有效的会员音乐权限。")
        // If the host's intent changed since the turn began, playback is abandoned quietly and the
        // paused audio resumes.
        if (turnIntent != null && turnIntent != host.intent) { phase = "idle"; restore(); return }
        // The paused state is restored and the player resumed before the new track starts. The
        // predicate re-checks access while the host prepares it.
        restore(); host.resume(); host.play(row, { valid(ticket, identity, device) && (row.localAudio.isNotBlank() || host.musicAllowed) }, {
            if (!valid(ticket, identity, device)) return@play
            selected = row.id
            // Playing from the results tab replaces the queue with those results, unless
            // `preserveQueue` is set. The played row is appended if it is missing.
            if (!preserveQueue && !queueTab && results.isNotEmpty()) queue = results
            if (queue.none { it.id == row.id }) queue = queue + row
            completion()
        }) { if (valid(ticket, identity, device)) fail(it) }
    }

    /**
     * Replays a "sound.preset" command with the chosen value and the query remembered from
     * "choose". Errors are caught both when the lease is set up and inside the command itself.
     */
    fun selectPreset(value: String) { if (busy) return; val target = presetTarget; cancel(false); stopWakeForMicrophone(); failure = ""; phase = "executing"; try { val ticket = generation; context(ticket, host.identity, host.device) { try { execute(AssistantCommand.parse(JSONObject().put("action", "sound.preset").put("query", target).put("value", value)), ticket, host.identity, host.device) } catch (error: Exception) { fail(error.message ?: "无法切换音效") } } } catch (error: Exception) { fail(error.message ?: "无法切换音效") } }

    /**
     * Ends a keyboard turn whose speech failed: playback resumes, the text answer stays, and a
     * notice explains that audio is unavailable.
     */
    private fun retainCompletedTextReply(ticket: Long) {
        if (!valid(ticket)) return
        host.cancelVoice(); restore(); phase = "idle"; failure = ""; visible = true
        status = "已为你整理好答案"
        notice = "语音播放暂不可用，已保留文字回复。"
        arm()
    }

    /**
     * Speaks text and then runs `completion`, with phase and status restored to their values
     * before speaking. `done` makes only the first completion or error callback count.
     */
    private fun say(text: String, ticket: Long, identity: String, device: String, continueAfterSpeechError: Boolean = false, completedTextReply: Boolean = false, completion: () -> Unit) {
        val previous = phase; val previousStatus = status; var done = false; phase = "speaking"; status = "我在说话，请稍候。"
        pause()
        host.speak(text, { !done && valid(ticket, identity, device) }, {
            if (!done && valid(ticket, identity, device)) {
                done = true
                phase = previous
                status = previousStatus
                completion()
            }
        }, { if (!done && valid(ticket, identity, device)) {
            done = true
            // On a speech error, a finished keyboard reply keeps its text, a greeting carries on
            // as if it had been spoken, and anything else fails.
            if (keyboard && completedTextReply && answer.isNotBlank()) retainCompletedTextReply(ticket)
            else if (continueAfterSpeechError) { phase = previous; status = previousStatus; completion() }
            else fail(it)
        } })
    }

    /**
     * Works only when an area is being asked for and no turn is running.
     */
    fun useCurrentLocation() { if (busy || !needsArea) return; val ticket = generation; try { ready(); requestCurrentArea(ticket, host.identity, host.device) } catch (error: Exception) { fail(error.message ?: "无法开始查询") } }

    /**
     * A pending weather question asks the host for a weather area, and anything else for a
     * local-search area. Both report back through `searchArea` or `areaFailed`.
     */
    private fun requestCurrentArea(ticket: Long, identity: String, device: String) {
        phase = "permission"; status = "正在获取所在区域"; failure = ""; areaPermissionDenied = false
        val request = if (weatherPending) host::weatherArea else host::localArea
        request({ valid(ticket, identity, device) }, { area: AssistantArea -> if (valid(ticket, identity, device)) try { searchArea(area, ticket, identity, device) } catch (error: Exception) { areaFailed(error.message ?: "定位暂不可用，请手动输入城市继续", ticket) } }) { if (valid(ticket, identity, device)) areaFailed(it, ticket) }
    }

    /**
     * While an area is still needed, a failure keeps the prompt open for manual entry. The
     * permission-denied flag is set when location is unauthorized or the message contains the
     * fixed marker.
     */
    private fun areaFailed(message: String, ticket: Long) {
        if (!valid(ticket)) return
        if (needsArea) {
            phase = "idle"; status = message; failure = ""
            // The marker text is compared as it stands, so a host message without it leaves the
            // flag false while location stays authorized.
            areaPermissionDenied = !host.locationAuthorized || message.contains("已关闭")
            restore()
        } else fail(message)
    }

    /**
     * A typed area goes straight to `searchArea`. An invalid area only updates the status instead
     * of failing the turn.
     */
    fun useAreaText(text: String) {
        if (busy || !needsArea) return; val ticket = generation
        try { ready(); searchArea(AssistantArea(text.trim()), ticket, host.identity, host.device) } catch (error: Exception) { if (valid(ticket)) { status = error.message ?: "请输入有效的城市或区县名称"; phase = "idle" } }
    }

    /**
     * Weather questions call the host weather service; local searches build a web query from the
     * area and the topic.
     */
    private fun searchArea(area: AssistantArea, ticket: Long, identity: String, device: String) {
        if (!valid(ticket, identity, device) || !needsArea) return
        if (weatherPending) {
            // The pending markers are cleared before the call so the area prompt hides during the
            // lookup.
            weatherPending = false; localTopic = ""; areaLabel = area.label; phase = "searching"; status = "思考中"
            host.weather(area, weatherQuestion, { valid(ticket, identity, device) }, { summary ->
                if (!valid(ticket, identity, device)) return@weather
                // A blank summary or one over 500 characters puts the weather question back, so
                // the user can pick an area again.
                if (summary.isBlank() || summary.length > 500) { weatherPending = true; localTopic = weatherQuestion; phase = "idle"; status = "服务返回不完整，请稍后重试。"; restore(); return@weather }
                answer = summary; status = "天气查询结果"; say(answer, ticket, identity, device, completedTextReply = true) { finish(ticket, Completion.WEB) }
            }, {
                // On a host error, the question is restored the same way and the host's message is
                // shown.
                if (valid(ticket, identity, device)) { weatherPending = true; localTopic = weatherQuestion; phase = "idle"; status = it; restore() }
            })
            return
        }
        // The topic is consumed before searching, so the area prompt closes.
        val webQuery = area.query(localTopic); localTopic = ""; areaLabel = area.label; areaPermissionDenied = false; searchWeb(webQuery, ticket, identity, device)
    }

    /**
     * The host's browser gathers sources on the device, and the server then summarizes them under
     * a separate request id.
     */
    private fun searchWeb(topic: String, ticket: Long, identity: String, device: String) {
        phase = "searching"; status = "深度思考中"; choosingPreset = false
        host.browserSearch(topic, NativeLocale.code, { valid(ticket, identity, device) }, { sources ->
            if (!valid(ticket, identity, device)) return@browserSearch
            // A search with no sources fails without calling the server.
            if (sources.length() == 0) { fail("暂时无法回答，请补充问题后重试"); return@browserSearch }
            val summaryRequestId = UUID.randomUUID().toString()
            val body = JSONObject().put("requestId", summaryRequestId).put("query", topic).put("sources", sources).put("locale", NativeLocale.code).put("clientChannel", "supersound-native").put("connectionId", lease).put("connectionToken", leaseToken)
            host.request("/ai/search-summary", "POST", body, { response ->
                if (!valid(ticket, identity, device)) return@request
                try {
                    val summary = (response.opt("summary") as? String ?: error("服务返回不完整，请稍后重试。")).trim()
                    // The summary must echo the request id and be 1 to 500 characters after
                    // trimming.
                    if (response.opt("requestId") != summaryRequestId || summary.isEmpty() || summary.length > 500) error("服务返回不完整，请稍后重试。")
                    answer = summary; webSources = sources; status = "已为你整理好答案"
                    say(answer, ticket, identity, device, completedTextReply = true) { finish(ticket, Completion.WEB) }
                } catch (error: Exception) { fail(error.message ?: "暂时无法回答，请稍后重试") }
            }, { if (valid(ticket, identity, device)) fail(it) })
        }, { if (valid(ticket, identity, device)) fail(it) })
    }

    /**
     * Ignored if the turn is stale. See Completion for what each value does.
     */
    private fun finish(ticket: Long, completion: Completion = Completion.ACTION) { if (!valid(ticket)) return; when (completion) { Completion.ACTION -> close(); Completion.PRESET -> if (keyboard) { restore(); phase = "idle" } else listen(keepPreset = true); Completion.NO_MATCH -> if (keyboard) { restore(); phase = "idle"; arm(); hide(ticket) } else listen(); else -> { restore(); phase = "idle"; if (completion != Completion.AREA) arm(); if (completion == Completion.WEB) hide(ticket) } } }
    /**
     * Closes the panel 5.5 seconds later, but only if the same turn is still idle with no open
     * list, preset chooser or area prompt.
     */
    private fun hide(ticket: Long) { host.later(5_500) { if (valid(ticket) && !busy && phase != "listening" && !expanded && !choosingPreset && !needsArea) close() } }
    /**
     * Describes the connected speaker. The identity source is "UNAVAILABLE" when the system
     * reports no speaker address.
     */
    private fun connectionBody(id: String) = JSONObject().put("connectionId", id).put("connected", true).put("audioConnected", true).put("connectionKind", "BLUETOOTH_AUDIO").put("speakerName", host.speakerName).put("speakerMac", host.speakerMac).put("identitySource", if (host.speakerMac.isBlank()) "UNAVAILABLE" else "SYSTEM_BLUETOOTH")
    /**
     * Needed before any server turn: loads the profile, then reuses the lease when it was granted
     * for the same identity and device, or asks for a new one.
     */
    private fun context(ticket: Long, identity: String, device: String, completion: () -> Unit) {
        ready(); profile(ticket, identity, device, {
            if (leaseToken.isNotEmpty() && leaseIdentity == identity && leaseDevice == device) { completion(); return@profile }
            val id = UUID.randomUUID().toString(); deviceStatus = "正在验证音箱"
            host.request("/ai/native-speaker/authorize", "POST", connectionBody(id), { response ->
                val token = response.optString("connectionToken")
                // If the turn went stale during authorization, a token granted to the same account
                // is revoked right away.
                if (!valid(ticket, identity, device)) { if (host.identity == identity && token.isNotBlank()) revoke(id, token); return@request }
                // The speaker is usable only when the reply is both available and authorized with
                // a token. The lease is then stored and the heartbeat started before `completion`
                // runs.
                if (response.optBoolean("available") && response.optBoolean("authorized") && token.isNotBlank()) { lease = id; leaseToken = token; leaseIdentity = identity; leaseDevice = device; deviceAvailable = true; deviceStatus = "音箱可用"; heartbeat(ticket, id, identity, device); completion() }
                else { deviceAvailable = false; fail("这台音箱暂不可用，请重新连接后重试。") }
            }, { if (valid(ticket, identity, device)) fail(it) })
        }, { fail(it) })
    }
    /**
     * Renews the lease every 4 seconds while the turn, account, device and lease id are unchanged.
     * Each reply can replace the token.
     */
    private fun heartbeat(ticket: Long, id: String, identity: String, device: String) {
        host.later(4_000) {
            if (!valid(ticket, identity, device) || lease != id) return@later
            host.request("/ai/native-speaker/connection", "POST", connectionBody(id), { response ->
                if (!valid(ticket, identity, device) || lease != id) return@request
                // A refused renewal or a failed request both count as a lost lease.
                val token = response.optString("connectionToken"); if (response.optBoolean("available") && response.optBoolean("authorized") && token.isNotEmpty()) { leaseToken = token; heartbeat(ticket, id, identity, device) } else lost()
            }, { if (valid(ticket, identity, device) && lease == id) lost() })
        }
    }
    /**
     * Cancels the turn but keeps the display, blocks wake re-arming, and shows the failure only if
     * the panel was visible.
     */
    private fun lost() { val wasVisible = visible; cancel(false); blocked = true; deviceStatus = "音箱验证失效，请重新连接"; if (wasVisible) fail(deviceStatus) }
    private fun profile(ticket: Long, identity: String, device: String, completion: () -> Unit, failure: (String) -> Unit = { fail(it) }) {
        // A profile loaded for the same identity less than 60 seconds ago is reused without a
        // request.
        if (profile == identity && System.currentTimeMillis() - profileAge < 60_000) { completion(); return }
        // The app id must match. The voice config may set a wake word of at most 40 characters
        // plus up to 20 aliases; when the wake word normalizes to "hisound", two default variants
        // are added. `/ai/capabilities` then decides Vietnamese speech input and turns streaming
        // on only if it was not disabled in bootstrap and the server supports it. If capabilities
        // fail, both streaming flags are switched off and the turn continues.
        host.request("/bootstrap", done = { response -> if (!valid(ticket, identity, device)) return@request; try { val application = response.getJSONObject("application"); if (application.optString("appId", application.optString("id")) != "supersound") error("服务返回不完整，请稍后重试。"); features = application.optJSONObject("features") ?: JSONObject(); application.optJSONObject("voice")?.let { voice -> val wake = voice.optString("wakeWord"); if (wake.isNotBlank() && wake.length <= 40) { val aliases = voice.optJSONArray("aliases") ?: JSONArray(); wakeWords = listOf(wake) + (0 until minOf(20, aliases.length())).map { aliases.optString(it) }.filter { it.isNotBlank() && it.length <= 40 }; if (AssistantSounds.normalized(wake) == "hisound") wakeWords = wakeWords + listOf("Hello Sound", "Hey Sound") } }; profile = identity; profileAge = System.currentTimeMillis(); host.request("/ai/capabilities", done = { capabilities ->
                    if (!valid(ticket, identity, device)) return@request
                    val locales = capabilities.optJSONArray("speechInputLocales"); var vietnamese = false; if (locales != null) for (index in 0 until locales.length()) { if (locales.optString(index) == "vi-VN") vietnamese = true }; host.configureVietnameseSpeech(vietnamese); features.put("turnStream", !(features.has("turnStream") && !features.optBoolean("turnStream")) && capabilities.optBoolean("turnStream")).put("transcriptOnly", capabilities.optBoolean("transcriptOnly")); completion()
                }, error = {
                    if (!valid(ticket, identity, device)) return@request; host.configureVietnameseSpeech(false); features.put("turnStream", false).put("transcriptOnly", false); completion()
                })
            } catch (error: Exception) { failure(error.message ?: "服务返回不完整，请稍后重试。") } }, error = { if (valid(ticket, identity, device)) failure(it) })
    }

    /**
     * The result is ignored in both callbacks.
     */
    private fun revoke(id: String, token: String) { host.request("/ai/native-speaker/connection", "DELETE", JSONObject().put("connectionId", id).put("connectionToken", token), { }, { }) }
    /**
     * Fields are cleared before revoking, so the lease is never reused. The server is only asked
     * to revoke for the account that obtained the lease.
     */
    private fun release() { val id = lease; val token = leaseToken; val identity = leaseIdentity; lease = ""; leaseToken = ""; leaseIdentity = ""; leaseDevice = ""; if (id.isNotBlank() && token.isNotBlank() && host.identity == identity) revoke(id, token) }
    /**
     * Used before microphone or control work that does not go through `cancel`, so background wake
     * listening stops.
     */
    private fun stopWakeForMicrophone() {
        host.stopWake()
        wakeListening = false
    }
}
