package com.pellato.supersound.nativeapp

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * The Bluetooth audio speaker the system plays to: the first connected Bluetooth output (A2DP or
 * BLE) that AudioManager lists. Watching runs between start() and stop(); each change of name, MAC
 * or connection refreshes AudioCoordinator's output and calls the changed hook.
 */
class AudioSpeaker(context: Context, private val audio: AudioCoordinator) {
    private val manager = context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var onChanged: () -> Unit = {}
    private var watching = false
    var snapshot = AudioSpeakerSnapshot()
        private set
    val name: String get() = snapshot.name
    val mac: String get() = snapshot.mac
    val connected: Boolean get() = snapshot.connected

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = refresh()
    }

    fun setOnChanged(action: () -> Unit) { onChanged = action }

    fun start() {
        if (watching) return
        watching = true
        manager.registerAudioDeviceCallback(callback, handler)
        refresh()
    }

    fun stop() {
        if (!watching) return
        watching = false
        manager.unregisterAudioDeviceCallback(callback)
    }

    private fun refresh() {
        val device = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in AudioSpeakerPolicy.bluetoothTypes }
        val next = if (device == null) AudioSpeakerSnapshot() else AudioSpeakerSnapshot(device.productName?.toString().orEmpty().trim(), AudioSpeakerPolicy.mac(device.address), device.id.toString(), true)
        if (next == snapshot) return
        snapshot = next
        audio.refreshOutput()
        onChanged()
    }
}
