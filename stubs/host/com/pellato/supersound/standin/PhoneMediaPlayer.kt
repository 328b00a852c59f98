/*
 * Device stand-in (not a device): media playback under Robolectric is ShadowMediaPlayer, which
 * plays nothing and needs to be told each source's media info. This reads the source's WAV header
 * (a bundled asset through its file descriptor, or an https URL fetched from the backend
 * stand-in) and reports its real duration; a source that can't be read fails to prepare, as a
 * real player would.
 */
package com.pellato.supersound.standin

import java.io.DataInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

object PhoneMediaPlayer {
    private const val PREPARE_MILLIS = 50

    fun install() {
        // A file descriptor's key carries the duration read from it, since the provider only sees keys.
        DataSource.setFileDescriptorTransform { fd, offset ->
            val duration = runCatching { FileInputStream(fd).use { it.channel.position(offset); wavMillis(it) } }.getOrDefault(-1)
            "fd:$fd:$offset:wav=$duration"
        }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val key = ReflectionHelpers.getField<String>(source, "dataSource")
            val duration = when {
                key.contains(":wav=") -> key.substringAfterLast(":wav=").toInt()
                key.startsWith("https://") -> runCatching { URL(key).openStream().use(::wavMillis) }.getOrDefault(-1)
                else -> -1
            }
            if (duration > 0) ShadowMediaPlayer.MediaInfo(duration, PREPARE_MILLIS)
            else ShadowMediaPlayer.MediaInfo(1, PREPARE_MILLIS).apply { scheduleErrorAtOffset(0, 1, -1004) }
        }
    }

    /** A RIFF/WAVE stream's length in milliseconds from its fmt byte rate and data size. */
    private fun wavMillis(input: InputStream): Int {
        val header = ByteArray(44).also { DataInputStream(input).readFully(it) }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        require(String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WAVE" && String(header, 36, 4) == "data") { "not a WAV stream" }
        return (buffer.getInt(40).toLong() * 1000 / buffer.getInt(28)).toInt()
    }
}
