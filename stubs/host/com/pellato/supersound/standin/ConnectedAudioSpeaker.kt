/*
 * Device stand-in (not a device): the Bluetooth audio speaker the phone is connected to, under
 * Robolectric. It adds an A2DP output with the speaker's name and MAC to the shadow AudioManager
 * (and removes it again), so the app's AudioSpeaker sees it as it would a real connected speaker.
 */
package com.pellato.supersound.standin

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

object ConnectedAudioSpeaker {
    /** The speaker the backend stand-in knows (its seeded list). */
    const val NAME = "SuperSound S1"
    const val MAC = "A4:C1:38:0B:11:2F"

    private var device: AudioDeviceInfo? = null

    fun connect(context: Context, name: String = NAME, mac: String = MAC) {
        disconnect(context)
        val info = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        // AudioDeviceInfo reads its name and address from its port; the builder leaves both empty.
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(port, "mName", name)
        ReflectionHelpers.setField(port, "mAddress", mac)
        shadowOf(context.getSystemService(AudioManager::class.java)).addOutputDevice(info, true)
        device = info
    }

    fun disconnect(context: Context) {
        device?.let { shadowOf(context.getSystemService(AudioManager::class.java)).removeOutputDevice(it, true) }
        device = null
    }
}
