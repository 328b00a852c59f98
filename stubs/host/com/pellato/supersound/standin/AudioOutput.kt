/*
 * Device stand-in (not a device): the phone's PCM audio output (AudioTrack) under Robolectric.
 * Robolectric's shadow takes PCM as bytes but has nothing for 16-bit samples, which the offline
 * voice writes; this takes those as their bytes. As in Robolectric's shadow, audio is played as
 * soon as it is written (the playback head follows what was written) and nothing sounds.
 */
package com.pellato.supersound.standin

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOutput : ShadowAudioTrack() {
    @Implementation
    fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(data, offset, size) }.array()
        return native_write_byte(bytes, 0, bytes.size, format, blocking).let { if (it > 0) it / 2 else it }
    }
}
