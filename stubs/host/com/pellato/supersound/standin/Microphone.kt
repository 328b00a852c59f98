/*
 * Device stand-in (not a device): the phone's microphone under Robolectric. Every AudioRecord the
 * app opens reads from it (ShadowAudioRecord's source), at the pace a microphone gives samples (a
 * read of n samples takes n / rate seconds), and hears silence until something is said. say(text)
 * speaks a phrase; every recorder reading at the time hears it, and what was said before a
 * recorder started is not heard by it. No voice is made: the phrase's UTF-8 bytes are coded as tones, each
 * byte b as SAMPLES_PER_BYTE samples (50 ms at 16 kHz) of a square wave at level BASE + STEP * b.
 * That is loud enough for the app's speech detection and for the wake-word stand-in (which fires on
 * any sustained sound), and the backend stand-in's recogniser reads the phrase back from it
 * (Assistant.transcript).
 */
package com.pellato.supersound.standin

import android.media.AudioRecord
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowAudioRecord

object Microphone {
    const val SAMPLES_PER_BYTE = 800
    const val BASE = 1000
    const val STEP = 100
    /** What each recorder has yet to read; a phrase reaches every recorder, as sound reaches every app that listens. */
    private val air = WeakHashMap<AudioRecord, ArrayDeque<Short>>()

    fun install() {
        synchronized(air) { air.clear() }
        ShadowAudioRecord.setSourceProvider { record -> Source(record) }
    }

    fun say(text: String) {
        val samples = text.toByteArray(Charsets.UTF_8).flatMap { byte ->
            val level = BASE + STEP * (byte.toInt() and 0xff)
            List(SAMPLES_PER_BYTE) { (if (it % 2 == 0) level else -level).toShort() }
        }
        synchronized(air) { air.values.forEach { it.addAll(samples) } }
    }

    private class Source(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        /** Fills the next samples, as a stopped recorder's read fails. */
        private fun next(count: Int, put: (Int, Short) -> Unit): Int {
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return AudioRecord.ERROR_INVALID_OPERATION.also { synchronized(air) { air.remove(record) } }
            synchronized(air) { air.getOrPut(record) { ArrayDeque() } }
            Thread.sleep(count * 1000L / record.sampleRate)
            synchronized(air) { val heard = air.getValue(record); repeat(count) { put(it, heard.removeFirstOrNull() ?: 0) } }
            return count
        }

        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean) = next(size) { index, sample -> buffer[offset + index] = sample }

        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean) = next(size / 2) { index, sample ->
            buffer[offset + index * 2] = sample.toByte()
            buffer[offset + index * 2 + 1] = (sample.toInt() shr 8).toByte()
        }.let { if (it > 0) it * 2 else it }
    }
}
