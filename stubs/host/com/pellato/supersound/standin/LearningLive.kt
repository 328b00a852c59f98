package com.pellato.supersound.standin

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * The backend stand-in's live-practice socket (one per LearningService.Live session). The client
 * authenticates with the session's one-time ticket, then streams 16 kHz PCM. An utterance ends
 * after 0.6 s of quiet following sound, or at input.commit; it is recognised by reading back the
 * microphone stand-in's coded speech (Assistant.transcript) and answered with its translation into
 * the other language, as text deltas and a 24 kHz tone whose length follows the
 * text. Events carry the session id, one rising sequence, and the response generation, which a
 * cancel or a new response moves on.
 */
class LearningLive(private val session: LearningService.Live) : WebSocketListener() {
    private var authenticated = false
    private var sequence = 0L
    private var generation = 0L
    private val heard = ByteArrayOutputStream()
    private var speaking = false
    private var quiet = 0

    override fun onMessage(webSocket: WebSocket, text: String) {
        val event = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        when (event.optString("type")) {
            "authenticate" -> {
                val valid = !session.used && event.optString("sessionId") == session.id && event.optString("ticket") == session.ticket && session.expires > System.currentTimeMillis()
                session.used = true
                if (valid) { authenticated = true; send(webSocket, "session.ready") } else refuse(webSocket)
            }
            "input.commit" -> if (authenticated) answer(webSocket) else refuse(webSocket)
            "response.cancel" -> if (authenticated) { generation++; send(webSocket, "response.cancelled") }
            "session.close" -> { LearningService.live.remove(session.id); webSocket.close(1000, "closed") }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (!authenticated) return refuse(webSocket)
        val pcm = bytes.toByteArray()
        heard.write(pcm)
        val loud = (0 until pcm.size / 2).count { kotlin.math.abs((pcm[it * 2].toInt() and 0xff or (pcm[it * 2 + 1].toInt() shl 8)).toShort().toInt()) >= Microphone.BASE * 7 / 10 } > pcm.size / 4
        when {
            loud && !speaking -> { speaking = true; quiet = 0; send(webSocket, "input.speech.started") }
            // A partial may stop inside a character; the half heard so far is left out.
            loud -> { quiet = 0; if (heard.size() % 16000 < pcm.size) send(webSocket, "transcript.partial", "text" to Assistant.transcript(heard.toByteArray()).trimEnd('\uFFFD')) }
            speaking -> { quiet += pcm.size / 2; if (quiet >= 9600) answer(webSocket) }
            else -> heard.reset()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { LearningService.live.remove(session.id) }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { LearningService.live.remove(session.id) }

    private fun answer(webSocket: WebSocket) {
        val text = Assistant.transcript(heard.toByteArray())
        heard.reset(); speaking = false; quiet = 0
        if (text.isEmpty()) return
        send(webSocket, "transcript.final", "text" to text)
        val reply = LearningWords.translate(text)
        generation++
        send(webSocket, "response.started")
        reply.split(" ").forEachIndexed { index, word -> send(webSocket, "response.text.delta", "text" to (if (index == 0) word else " $word")) }
        // 0.12 s of 24 kHz tone per character, in frames of at most one second.
        val samples = ShortArray(reply.length * 2880) { (sin(2 * PI * 330 * it / 24000) * 6000).toInt().toShort() }
        samples.toList().chunked(24000).forEach { frame ->
            val bytes = ByteArray(frame.size * 2) { if (it % 2 == 0) frame[it / 2].toByte() else (frame[it / 2].toInt() shr 8).toByte() }
            send(webSocket, "response.audio.delta", "audio" to Base64.getEncoder().encodeToString(bytes))
        }
        send(webSocket, "response.done")
    }

    private fun refuse(webSocket: WebSocket) {
        webSocket.send(JSONObject().put("type", "error").put("sessionId", session.id).put("message", "实时认证未通过或服务暂未启用").toString())
        webSocket.close(1008, "unauthorized")
    }

    private fun send(webSocket: WebSocket, type: String, vararg fields: Pair<String, String>) {
        val event = JSONObject().put("type", type).put("sessionId", session.id).put("sequence", ++sequence).put("generation", generation)
        fields.forEach { (name, value) -> event.put(name, value) }
        webSocket.send(event.toString())
    }
}
