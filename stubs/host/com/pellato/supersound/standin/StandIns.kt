package com.pellato.supersound.standin

import android.content.Context

/**
 * Starts what the host provides: the backend stand-in, the device keystore, the connected speaker,
 * the installed app's signing certificate.
 */
object StandIns {
    fun start(context: Context, speakerConnected: Boolean = true) {
        AndroidKeyStoreStandIn.install()
        Backend.start()
        ReleaseSigning.installOn(context)
        if (speakerConnected) ConnectedAudioSpeaker.connect(context) else ConnectedAudioSpeaker.disconnect(context)
    }
}
