/*
 * Abstracts the platform services the learning model relies on: the clock, delayed actions, byte
 * encoding, and JSON requests to a path. It also covers playback pause, speech output and audio
 * capture. Requests, speech and capture report their outcome through done, started, chunk and
 * failed callbacks rather than return values.
 */
package com.pellato.supersound.nativeapp

import org.json.JSONObject

interface LearningHost {
    val identity: String
    val signedIn: Boolean

    fun now(): Long
    fun later(milliseconds: Long, action: () -> Unit)
    fun encode(bytes: ByteArray): String
    fun request(
        path: String,
        method: String,
        body: JSONObject?,
        done: (JSONObject) -> Unit,
        failed: (LearningFailure) -> Unit
    )

    fun pausePlayback()
    fun speak(
        text: String,
        language: String,
        valid: () -> Boolean,
        done: () -> Unit,
        failed: (String) -> Unit
    )

    fun stopSpeech()
    fun startCapture(
        valid: () -> Boolean,
        started: () -> Unit,
        chunk: (ByteArray) -> Unit,
        failed: (String) -> Unit
    )

    fun finishCapture(): ByteArray?
    fun cancelCapture()
    fun close()
}
