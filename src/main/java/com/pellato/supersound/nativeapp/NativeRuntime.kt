/*
 * Builds process-wide singletons once from the application context: the API, then the audio
 * coordinator that uses it, then the speaker that uses the coordinator, with speaker access
 * changes wired back to the coordinator.
 */
package com.pellato.supersound.nativeapp

import android.content.Context

object NativeRuntime {
    lateinit var api: Api
        private set

    lateinit var audio: AudioCoordinator
        private set

    lateinit var audioSpeaker: AudioSpeaker
        private set

    private var speakerMonitor: SpeakerAccessMonitor? = null

    @Synchronized
    fun ensure(context: Context) {
        NativeLocale.initialize(context)
        if (::api.isInitialized) return
        api = Api(context.applicationContext)
        audio = AudioCoordinator(context.applicationContext, api)
        audioSpeaker = AudioSpeaker(context.applicationContext, audio)
        api.speakerAccess.changed = { audio.enforceSpeakerAccess() }
        speakerMonitor = SpeakerAccessMonitor(
            api,
            audioSpeaker,
            { audio.layers.isNotEmpty() },
        )
    }

    fun setForeground(value: Boolean) {
        // Does nothing until ensure has created the monitor.
        speakerMonitor?.setForeground(value)
    }
}
