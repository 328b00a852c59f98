/*
 * Decides from chunks of raw 16-bit PCM whether a spoken sentence has finished, stayed silent too
 * long, or is still in progress. Counters persist across feed calls, and the class has no reset.
 */
package com.pellato.supersound.nativeapp

import kotlin.math.sqrt

class SentenceVAD {
    enum class Result { LISTENING, SENTENCE, QUIET }
    var heardSpeech = false
        private set
    private var quiet = 0
    private var total = 0
    private var voiced = 0

    /**
     * Chunks are judged as a whole by RMS loudness. For example, 640 bytes give 320 frames, and
     * samples all at ±1000 give RMS 1000, so the chunk counts as loud.
     */
    fun feed(bytes: ByteArray, length: Int): Result {
        val frames = length / 2
        if (frames <= 0) return Result.LISTENING
        var sum = 0.0
        // 16-bit little-endian PCM samples
        repeat(frames) { index ->
            val sample = (bytes[index * 2].toInt() and 0xff) or (bytes[index * 2 + 1].toInt() shl 8)
            val s = sample.toShort().toDouble()
            sum += s * s
        }
        val loud = sqrt(sum / frames) >= 650
        total += frames
        if (loud) {
            voiced += frames
            // A loud chunk restarts the trailing silence count. Voiced frames keep accumulating.
            quiet = 0
            if (voiced >= 3200) heardSpeech = true
        } else quiet += frames
        // Trailing silence ends a sentence only once enough voiced frames have been seen.
        if (heardSpeech && quiet >= 12800) return Result.SENTENCE
        if (total >= 480000) return if (heardSpeech) Result.SENTENCE else Result.QUIET
        // Without speech, the shorter total limit ends listening as QUIET.
        if (!heardSpeech && total >= 128000) return Result.QUIET
        return Result.LISTENING
    }
}
