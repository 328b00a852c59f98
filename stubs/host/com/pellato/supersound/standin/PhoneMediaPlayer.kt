/*
 * Device stand-in (not a device): media playback under Robolectric is ShadowMediaPlayer, which
 * plays nothing and needs to be told each source's media info. This reads the source's WAV header
 * (a bundled asset through its file descriptor, or an https URL fetched from the backend
 * stand-in) and reports its real duration; a source that can't be read fails to prepare, as a
 * real player would. A looping source goes back to its start at its end, as a real player does,
 * where Robolectric's own end event restarts it twice (so its events double at each loop). A
 * playing source reports the output it is routed to: the connected Bluetooth speaker, else the
 * phone's built-in speaker.
 */
package com.pellato.supersound.standin

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.SystemClock
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@Implements(MediaPlayer::class)
class PhoneMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    protected fun getRoutedDevice(): AudioDeviceInfo? {
        val outputs = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } ?: AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    }

    companion object {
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
                if (duration > 0) ShadowMediaPlayer.MediaInfo(duration, PREPARE_MILLIS).apply { events.remove(duration); scheduleEventAtOffset(duration, ::end) }
                else ShadowMediaPlayer.MediaInfo(1, PREPARE_MILLIS).apply { scheduleErrorAtOffset(0, 1, -1004) }
            }
        }

        /** At its end a looping source starts again from 0 (the event that follows is scheduled once, by the shadow); another completes. */
        private fun end(player: MediaPlayer, shadow: ShadowMediaPlayer) {
            if (player.isLooping) { shadow.setCurrentPosition(0); ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis()) }
            else { shadow.doStop(); shadow.invokeCompletionListener() }
        }

        /** A RIFF/WAVE stream's length in milliseconds from its fmt byte rate and data size. */
        private fun wavMillis(input: InputStream): Int {
            val header = ByteArray(44).also { DataInputStream(input).readFully(it) }
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            require(String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WAVE" && String(header, 36, 4) == "data") { "not a WAV stream" }
            return (buffer.getInt(40).toLong() * 1000 / buffer.getInt(28)).toInt()
        }
    }
}
