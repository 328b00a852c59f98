package com.pellato.supersound.standin

import android.content.Context

/**
 * Starts what the host provides: the backend stand-in, the device's keystore, speech engine,
 * storage and media player, the connected speaker, the BLE control speaker, the microphone, the
 * phone's location (in Shanghai), the installed app's signing certificate.
 */
object StandIns {
    fun start(context: Context, speakerConnected: Boolean = true) {
        AndroidKeyStoreStandIn.install()
        Backend.start()
        SystemTextToSpeech.install(context)
        PhoneStorage.install()
        PhoneMediaPlayer.install()
        ReleaseSigning.installOn(context)
        if (speakerConnected) ConnectedAudioSpeaker.connect(context) else ConnectedAudioSpeaker.disconnect(context)
        ControlSpeaker.install()
        Microphone.install()
        PhoneLocation.at(context, "上海")
    }
}
