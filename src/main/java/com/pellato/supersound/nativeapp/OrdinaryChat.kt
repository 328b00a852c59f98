/*
 * Runs a voice chat session bound to one speaker address. open() starts the audio conversation,
 * creates a connection id and posts the renew task, which POSTs the connection every 4 s to
 * refresh the lease token. send() refreshes the lease, posts the command, then shows the reply and
 * speaks it with a TextToSpeech engine created on first use. Async results carry the generation
 * captured at their start; close() bumps it, so late results are dropped and any fresh token they
 * hold is revoked.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal class OrdinaryChat(
    private val context: Context,
    private val api: Api,
    private val speaker: Speaker,
    private val audio: AudioCoordinator
) {
    /**
     * The renew task and TTS init callbacks run on the main looper through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var connectionId = ""
    private var actualSpeaker = ""
    private var leaseToken = ""
    private var leaseAccount = ""
    private var leaseBase = ""
    private val endpoint = "/ai/native-speaker/connection"
    var active by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var reply by mutableStateOf("")
        private set
    var error by mutableStateOf("")
        private set
    /**
     * Bumped by each close(); callbacks compare their captured value to it to see whether their
     * session is still the current one.
     */
    @Volatile
    private var generation = 0L
    /**
     * Only the latest speakReply request may speak; each call bumps it, and so does close().
     */
    private var speechTicket = 0L
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Marks which engine's init callback is current, so a callback from an engine dropped by
     * close() or failed init is ignored.
     */
    private var ttsGeneration = 0L
    /**
     * Only the newest request waits for init; each call replaces the previous one.
     */
    private var pendingSpeech: (() -> Unit)? = null
    private fun speakReply(value: String) {
        if (value.isBlank()) return
        val ticket = ++speechTicket
        val currentGeneration = generation
        val currentEpoch = api.epoch
        if (ttsReady) {
            say(value, ticket, currentGeneration, currentEpoch)
            return
        }
        pendingSpeech = {
            if (isSpeechCurrent(ticket, currentGeneration, currentEpoch)) {
                say(value, ticket, currentGeneration, currentEpoch)
            }
        }
        // An engine is already initializing; its callback will run the pending speech just stored.
        if (tts != null) return
        val loadGeneration = ++ttsGeneration
        tts = TextToSpeech(context.applicationContext) { status ->
            handler.post {
                if (loadGeneration != ttsGeneration) return@post
                // Any status other than SUCCESS discards the engine, so the next speakReply builds
                // a new one.
                ttsReady = status == TextToSpeech.SUCCESS
                val pending = pendingSpeech
                pendingSpeech = null
                if (ttsReady) pending?.invoke()
                else {
                    tts?.shutdown()
                    tts = null
                    ttsGeneration += 1
                    if (active) {
                        error = "系统朗读暂不可用，请重试朗读"
                    }
                }
            }
        }
    }

    /**
     * Speech must still belong to the same request, session, api epoch and connected speaker
     * address.
     */
    private fun isSpeechCurrent(ticket: Long, currentGeneration: Long, currentEpoch: Long) =
        ticket == speechTicket && currentGeneration == generation &&
        currentEpoch == api.epoch && active && speaker.ready &&
        speaker.address == actualSpeaker

    private fun say(value: String, ticket: Long, currentGeneration: Long, currentEpoch: Long) {
        val engine = tts ?: return
        if (!isSpeechCurrent(ticket, currentGeneration, currentEpoch)) return
        // Any character in the CJK ideograph block selects Chinese; "ok 好" gives
        // SIMPLIFIED_CHINESE, "ok" gives US.
        val locale = if (value.any { it.code in 0x4E00..0x9FFF }) {
            Locale.SIMPLIFIED_CHINESE
        } else {
            Locale.US
        }
        val languageStatus = engine.setLanguage(locale)
        // LANG_AVAILABLE is 0, so any negative result (missing data or unsupported) reports the
        // error.
        if (languageStatus < TextToSpeech.LANG_AVAILABLE) {
            error = "系统缺少此语言的朗读语音"
        } else if (
            engine.speak(value, TextToSpeech.QUEUE_FLUSH, null, "chat-$ticket") <
            TextToSpeech.SUCCESS
        ) {
            error = "系统朗读失败"
        }
    }

    // Keeps the speaker connection lease alive while the chat is active.
    private val renew = object : Runnable {
        // Each successful current refresh reschedules itself after 4000 ms; a failure or stale
        // result ends the chain.
        override fun run() {
            if (!active) return
            if (!speaker.ready || speaker.address != actualSpeaker) {
                close()
                error = "音箱已断开"
                return
            }
            val id = generation
            val value = snapshot()
            val oldConnectionId = connectionId
            val oldAccount = api.token
            val oldBase = api.base
            api.run({ api.request(endpoint, "POST", value) as JSONObject }, { result ->
                if (id != generation) {
                    val token = result.optString("connectionToken")
                    revoke(oldConnectionId, token, oldAccount, oldBase)
                } else {
                    leaseToken = result.getString("connectionToken")
                    handler.postDelayed(this, 4000)
                }
            }, { failure ->
                if (id == generation) {
                    close()
                    error = failure
                }
            })
        }
    }

    private fun snapshot() = JSONObject()
        .put("connectionId", connectionId)
        .put("connected", true)
        .put("protocolReady", true)

    fun open() {
        // Runs before close(), so if it throws, an existing session is left as it is.
        NativePolicy.requireChat(api.token, speaker.ready)
        close()
        audio.startConversation()
        actualSpeaker = speaker.address
        connectionId = UUID.randomUUID().toString()
        // Stored so close() revokes with the account and base that opened the lease; revoke skips
        // the call if those have since changed.
        leaseAccount = api.token
        leaseBase = api.base
        active = true
        error = ""
        reply = ""
        // The first lease refresh happens at once, not after 4 s.
        handler.post(renew)
    }

    fun send(text: String) {
        if (!active || !speaker.ready || speaker.address != actualSpeaker) {
            throw IllegalStateException("请连接音箱")
        }
        check(!busy)
        // Blank text or more than 300 characters is rejected before busy is set.
        if (text.isBlank() || text.length > 300) throw IllegalArgumentException("请输入 1–300 个字符")
        busy = true
        val id = generation
        val currentConnectionId = connectionId
        val connectionBody = snapshot()
        val account = api.token
        val base = api.base
        // Two requests in order: refresh the lease to get a fresh token, then send the command
        // with that token.
        api.run({
            val result = api.request(endpoint, "POST", connectionBody) as JSONObject
            val connectionToken = result.getString("connectionToken")
            try {
                if (id != generation || !speaker.ready || speaker.address != actualSpeaker) {
                    throw IllegalStateException("音箱已断开")
                }
                val commandResult = api.request("/ai/command", "POST", JSONObject()
                    .put("requestId", UUID.randomUUID().toString())
                    .put("text", text)
                    .put("interactionVersion", 2)
                    .put("locale", NativeLocale.code)
                    .put("connectionId", currentConnectionId)
                    .put("connectionToken", connectionToken)
                    .put("clientChannel", "supersound-native")) as JSONObject
                commandResult to connectionToken
            } catch (error: Exception) {
                // The session ended during the command, so the fresh token is deleted here, since
                // no success callback will see it.
                if (id != generation) {
                    try { api.request(endpoint, "DELETE", JSONObject().put("connectionId", currentConnectionId).put("connectionToken", connectionToken)) } catch (_: Exception) {}
                }
                throw error
            }
        }, { (body, connectionToken) ->
            if (id == generation && speaker.ready && speaker.address == actualSpeaker) {
                leaseToken = connectionToken
                busy = false
                val command = body.optJSONObject("command")
                // A chat.reply command supplies the text from its value; any other body falls back
                // to its top-level text.
                reply = if (command != null && command.optString("action") == "chat.reply") command.optString("value") else body.optString("text")
                if (command?.optString("action") == "light.on") speaker.light()
                if (reply.isNotBlank()) speakReply(reply)
            } else revoke(currentConnectionId, connectionToken, account, base)
        }, { failure ->
            if (id == generation) {
                busy = false
                error = failure
            }
        })
    }

    fun replayReply() {
        if (!active || !speaker.ready || speaker.address != actualSpeaker) {
            throw IllegalStateException("请连接音箱")
        }
        speakReply(reply)
    }

    private fun revoke(connectionId: String, token: String, account: String, base: String) {
        // Both ids must be non-blank, and the account and base must match the current api, or
        // nothing is sent.
        if (connectionId.isNotBlank() && token.isNotBlank() && account == api.token && base == api.base) {
            api.run({ api.request(endpoint, "DELETE", JSONObject().put("connectionId", connectionId).put("connectionToken", token)) }, {}, {})
        }
    }

    fun close() {
        // Speech is invalidated first, so a pending TTS init or queued say cannot speak after
        // close.
        speechTicket += 1
        ttsGeneration += 1
        pendingSpeech = null
        tts?.stop()
        tts?.shutdown()
        tts = null
        ttsReady = false
        generation += 1
        active = false
        busy = false
        handler.removeCallbacks(renew)
        audio.endConversation()
        // The lease is captured before the fields are cleared, and revoked last, once no callback
        // can use it.
        val currentConnectionId = connectionId
        val currentToken = leaseToken
        val account = leaseAccount
        val base = leaseBase
        connectionId = ""
        actualSpeaker = ""
        leaseToken = ""
        leaseAccount = ""
        leaseBase = ""
        revoke(currentConnectionId, currentToken, account, base)
    }
}
