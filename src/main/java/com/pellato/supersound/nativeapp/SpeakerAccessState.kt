/*
 * Holds the current speaker grant as Compose state, together with the owner scope it belongs to. A
 * request counter serves as a ticket. bind, begin and expire advance it, so accept and deny apply
 * only to the newest request for the current owner.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SpeakerAccessState {
    private var grantState by mutableStateOf(SpeakerGrant())
    private var scopeState by mutableStateOf("")
    private var revisionState by mutableLongStateOf(0L)
    /**
     * freshUntil uses the same clock as the now values passed to accept and expire.
     */
    private var freshUntil = 0L
    private var request = 0L
    private val observers = mutableSetOf<() -> Unit>()
    val grant: SpeakerGrant get() = grantState
    val scope: String get() = scopeState
    val revision: Long get() = revisionState
    var changed: () -> Unit = {}
    /**
     * Returns an action that unregisters the observer.
     */
    fun observe(action: () -> Unit): () -> Unit { observers += action; return { observers -= action } }

    fun bind(value: String): Boolean {
        if (scopeState == value) return false
        scopeState = value
        request += 1
        replace(SpeakerGrant())
        return true
    }

    fun begin(): Long {
        request += 1
        return request
    }

    /**
     * The lease is clamped to 0..30000. For example, accept at now=1000 with the default lease
     * sets freshUntil to 31000, and expire(31000) then clears the grant.
     */
    fun accept(ticket: Long, owner: String, value: SpeakerGrant, now: Long, lease: Long = 30_000L): Boolean {
        if (ticket != request || owner != scopeState) return false
        freshUntil = now + lease.coerceIn(0, 30_000L)
        replace(value)
        return true
    }

    fun deny(ticket: Long, owner: String) {
        if (ticket != request || owner != scopeState) return
        freshUntil = 0
        replace(SpeakerGrant())
    }

    fun expire(now: Long) {
        // Only an available grant expires. Advancing request also makes the in-flight ticket
        // stale.
        if (grantState.available && now >= freshUntil) {
            request += 1
            replace(SpeakerGrant())
        }
    }

    private fun replace(value: SpeakerGrant) {
        grantState = value
        revisionState += 1
        changed()
        // Iterates a copy so that observers may unregister themselves while being notified.
        observers.toList().forEach { it() }
    }

}
