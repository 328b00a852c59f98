/*
 * Keeps the speaker-access grant in step with the connected audio speaker while the app is in the
 * foreground or playing. update runs every 250 ms on the main looper and on every audio change. It
 * expires stale grants, stops audio monitoring when idle, and binds the current owner identity.
 * Every 15 seconds it asks the server for a grant for the connected speaker. Each request takes a
 * ticket from SpeakerAccessState, so answers that arrive after a newer request or an owner change
 * are ignored by accept and deny.
 */
package com.pellato.supersound.nativeapp

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

class SpeakerAccessMonitor(
    private val api: Api,
    private val audio: AudioSpeaker,
    private val hasPlayback: () -> Boolean = { false }
) {
    private val handler = Handler(Looper.getMainLooper())
    private var foreground = false
    private var monitoring = false
    private var cancelRefresh: (() -> Unit)? = null
    private var next = 0L
    private val poll = object : Runnable { override fun run() { update(); handler.postDelayed(this, 250) } }
    init {
        audio.setOnChanged { update() }
        handler.post(poll)
    }

    // Coming to the foreground zeroes next, so the following update refreshes at once.
    fun setForeground(value: Boolean) { foreground = value; if (value) next = 0; update() }

    private fun update() {
        api.speakerAccess.expire(SystemClock.elapsedRealtime())
        // When idle, any in-flight request is cancelled and audio monitoring is stopped once.
        if (!foreground && !hasPlayback()) { cancelRefresh?.invoke(); cancelRefresh = null; if (monitoring) { monitoring = false; audio.stop() }; return }
        if (!monitoring) { monitoring = true; next = 0; audio.start() }
        val snap = audio.snapshot
        api.setMusicSpeaker(if (snap.connected) snap.name else "", if (snap.connected) snap.mac else "")
        val owner = SpeakerAccessIdentity.owner(api.base, api.token, snap)
        val scope = api.speakerAccess
        // A new owner has already cleared the grant inside bind. The old request is dropped, and a
        // refresh is forced.
        if (scope.bind(owner)) { cancelRefresh?.invoke(); cancelRefresh = null; next = 0 }
        val now = SystemClock.elapsedRealtime()
        scope.expire(now)
        // Refreshes need a connected speaker with a MAC and at most one request per 15 s window.
        if (snap.connected && snap.mac.isNotBlank() && now >= next) {
            next = now + 15_000L
            val ticket = scope.begin()
            cancelRefresh?.invoke()
            cancelRefresh = api.runCancellable({ api.request("/speaker-access", "POST", JSONObject()
                .put("audioConnected", true).put("audioName", snap.name).put("audioMac", snap.mac)) as JSONObject }, { raw ->
                cancelRefresh = null
                val grant = SpeakerGrant.parse(raw)
                // The grant counts only if the server's speaker name and normalised MAC match the
                // snapshot taken when the request was sent.
                val sameSpeaker = raw.optString("speakerName") == snap.name && AudioSpeakerPolicy.mac(raw.optString("mac")) == snap.mac
                val expires = SpeakerGrant.expiry(raw.optString("expiresAt"))
                // The lease is the time left until expiry, capped at 30 s. For example, 50 s left
                // gives 30000, and 10 s left gives 10000.
                if (sameSpeaker && expires > System.currentTimeMillis()) scope.accept(ticket, owner, grant, SystemClock.elapsedRealtime(), (expires - System.currentTimeMillis()).coerceAtMost(30_000L)) else scope.deny(ticket, owner)
            }, {
                // A failed request revokes access for this ticket.
                cancelRefresh = null
                scope.deny(ticket, owner)
            })
        }
    }
}
