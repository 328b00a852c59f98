/*
 * Keeps the set of favourite track ids as Compose state. Tracks with no local audio are favourited
 * through the server's /favorites endpoints, and tracks with local audio are stored in
 * SharedPreferences. A generation number drops the results of outdated loads. Per-track change
 * counters drop outdated toggle responses and let a load keep changes made while it was running.
 * The busy set blocks overlapping changes to the same track.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class PlaybackFavorites(
    private val context: Context,
    private val api: Api
) {
    private val preferences: SharedPreferences = context.getSharedPreferences("native-favorites", Context.MODE_PRIVATE)
    /**
     * A load result is dropped if a later load or reset has happened since.
     */
    private var generation = 0L
    /**
     * Number of changes started for each track; a response only applies if its number is still the
     * latest.
     */
    private val mutations = mutableMapOf<String, Long>()
    var busy by mutableStateOf(setOf<String>())
        private set
    var ids by mutableStateOf(setOf<String>())
        private set
    var message by mutableStateOf("")
        private set

    fun clearMessage() {
        message = ""
    }

    private fun key(): String {
        // The stored set is keyed by a digest of base and token, so another server or account
        // reads a different set.
        return "sleep-favorites-${NativeMediaCache.digest("${api.base}|${api.token}")}"
    }

    private fun locals(): Set<String> {
        return preferences.getStringSet(key(), emptySet()).orEmpty().toSet()
    }

    fun reset() {
        generation += 1
        mutations.clear()
        busy = emptySet()
        ids = emptySet()
        message = ""
    }

    fun load() {
        // Bumping the generation makes the callbacks of earlier loads do nothing.
        val load = generation + 1
        generation = load
        if (api.token.isBlank()) {
            ids = emptySet()
            return
        }
        val sleepIds = locals()
        // Local favourites show at once: ids with the ss-sleep- prefix give way to the stored set,
        // while server ids stay until the request returns.
        ids = ids.filterNot { it.startsWith("ss-sleep-") }.toSet() + sleepIds
        val before = mutations.toMap()
        api.run(
            { trackRows(api.request("/favorites")) },
            {
                if (load == generation) {
                    // A track changed since this load began keeps the state and message its change left.
                    val changed = mutations.filter { (id, count) -> before[id] != count }.keys
                    // Example: the server returns {a,b}, track b was removed during the load, and
                    // ids is {a}; the result is {a,b} - {b} + {} + locals = {a}.
                    ids = it.map { track -> track.id }.toSet() - changed + ids.intersect(changed) + locals()
                    // A message left by a change made during the load is kept.
                    if (changed.isEmpty()) message = ""
                }
            },
            { if (load == generation) message = it }
        )
    }

    fun toggle(track: Track, done: (Boolean) -> Unit = {}) {
        change(track, track.id !in ids, done)
    }

    fun remove(track: Track, done: (Boolean) -> Unit = {}) {
        change(track, false, done)
    }

    private fun change(track: Track, selected: Boolean, done: (Boolean) -> Unit) {
        NativePolicy.requireLogin(api.token)
        // Repeat requests while a change is in flight are ignored, and done is not called.
        if (track.id in busy) return
        busy += track.id
        val next = (mutations[track.id] ?: 0L) + 1
        mutations[track.id] = next

        fun applyChange() {
            busy -= track.id
            ids = if (selected) ids + track.id else ids - track.id
            message = ""
            done(true)
        }

        if (track.localAudio.isBlank()) {
            api.run(
                { api.request("/favorites/${track.id}", "PUT", JSONObject().put("favorite", selected)) },
                {
                    // Because busy blocks a second change, the counter only moves again when reset
                    // clears it, so a response arriving after reset is dropped.
                    if (mutations[track.id] == next) applyChange()
                },
                {
                    if (mutations[track.id] == next) {
                        busy -= track.id
                        message = it
                        done(false)
                    }
                }
            )
        } else {
            val current = locals()
            val updated = if (selected) current + track.id else current - track.id
            // The local change is applied at once, with no request and no counter check.
            preferences.edit().putStringSet(key(), updated).apply()
            applyChange()
        }
    }
}
