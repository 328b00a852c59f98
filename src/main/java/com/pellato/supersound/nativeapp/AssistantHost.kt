/*
 * Declares the services an assistant needs from its host: sign-in and device state, volume and
 * tracks, network requests, audio capture and speech recognition, streamed answers, location,
 * weather, browser search, wake-word listening, playback, speech output and timers. Most
 * asynchronous calls report through separate success and error callbacks, and many also take a
 * valid lambda. Several members have default bodies, so an implementation can leave those features
 * out and get a fixed fallback instead.
 */
package com.pellato.supersound.nativeapp

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

interface AssistantHost {
    val signedIn: Boolean
    val ready: Boolean
    val device: String
    val identity: String
    val timerRemaining: Int?
    val volume: Float
    var volumeStep: Int
    val speakerName: String
    val speakerMac: String
    val tracks: List<Track>
    val intent: Long
    var wakeEnabled: Boolean
    val wakeAuthorized: Boolean
    val wanted: Boolean
    val locationAuthorized: Boolean
    val musicAllowed: Boolean
    /**
     * Reports true unless an implementation overrides this getter.
     */
    val controlReady: Boolean
        get() = true

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        done: (JSONObject) -> Unit,
        error: (String) -> Unit
    )

    fun encodePcm(value: ByteArray): String

    fun capture(valid: () -> Boolean, started: () -> Unit, done: (ByteArray) -> Unit, error: (String) -> Unit)

    fun finishCapture()

    /**
     * Does nothing by default.
     */
    fun configureVietnameseSpeech(allowed: Boolean) = Unit

    fun recognizeText(
        valid: () -> Boolean,
        partial: (String) -> Unit,
        started: () -> Unit,
        done: (String) -> Unit,
        error: (String) -> Unit
    ): Boolean = false

    /**
     * The default calls error synchronously, before returning, and then returns a canceller that
     * does nothing.
     */
    fun stream(
        body: JSONObject,
        event: (String, JSONObject) -> Unit,
        complete: () -> Unit,
        error: (String) -> Unit
    ): () -> Unit {
        error("实时回答不可用")
        return {}
    }

    fun later(ms: Long, action: () -> Unit)

    /**
     * The default calls done at once without checking valid.
     */
    fun refreshMusicAccess(valid: () -> Boolean, done: () -> Unit, error: (String) -> Unit) = done()

    /**
     * Unless overridden, the weather area is whatever localArea supplies.
     */
    fun weatherArea(valid: () -> Boolean, done: (AssistantArea) -> Unit, error: (String) -> Unit) =
        localArea(valid, done, error)

    fun localArea(valid: () -> Boolean, done: (AssistantArea) -> Unit, error: (String) -> Unit)

    /**
     * The default always fails through the error callback and ignores area, question and valid.
     */
    fun weather(area: AssistantArea, question: String, valid: () -> Boolean, done: (String) -> Unit, error: (String) -> Unit) =
        error("天气不可用")

    fun stopLocation()

    fun stopWeather() = Unit

    fun browserSearch(query: String, locale: String, valid: () -> Boolean, done: (JSONArray) -> Unit, error: (String) -> Unit)

    fun stopBrowser()

    @Throws(IOException::class, JSONException::class)
    fun localSounds(): List<Track>

    fun cancelRequests() = Unit

    fun startWake(words: List<String>, valid: () -> Boolean, started: () -> Unit, awakened: () -> Unit, error: (String) -> Unit)

    fun stopWake()

    fun cancelVoice()

    fun stop()

    fun beforeInteraction()

    fun play(track: Track, valid: () -> Boolean, done: () -> Unit, error: (String) -> Unit)

    fun speak(text: String, valid: () -> Boolean, done: () -> Unit, error: (String) -> Unit)

    fun volume(value: Float)

    fun control(id: String, done: (Boolean) -> Unit)

    fun resume()

    fun pause(): Long

    fun restore(marker: Long)

    fun timer(seconds: Int)

    fun remove(id: String)

    fun authorizeWake(done: () -> Unit, error: (String) -> Unit)
}
