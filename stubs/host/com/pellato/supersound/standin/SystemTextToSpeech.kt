/*
 * Device stand-in (not a device): the phone's text-to-speech engine under Robolectric. It lists one
 * engine service and offline voices for Simplified Chinese and US English in Robolectric's
 * TextToSpeech shadow, which records what is spoken instead of sounding it; like a real engine it
 * reports itself ready after it is created (Engine, registered in robolectric.properties) and
 * prints what it says to the log, where the launcher's user reads what a phone would say aloud.
 * Other languages have no system voice, as on a phone without that voice data.
 */
package com.pellato.supersound.standin

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

object SystemTextToSpeech {
    /** The engine with these voices installed; without a language's voice, the app needs its speech pack. */
    fun install(context: Context, voices: List<Locale> = listOf(Locale.SIMPLIFIED_CHINESE, Locale.US)) {
        ShadowTextToSpeech.reset()
        val engine = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.tts"; name = "com.example.tts.Engine" } }
        shadowOf(context.packageManager).removeResolveInfosForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), "com.example.tts")
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
        voices.forEach { locale ->
            ShadowTextToSpeech.addLanguageAvailability(locale)
            ShadowTextToSpeech.addVoice(Voice("$locale-local", locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
    }

    /** Robolectric's engine never calls back; a real one reports its start on the main thread. */
    @Implements(TextToSpeech::class)
    class Engine : ShadowTextToSpeech() {
        @Implementation
        override fun __constructor__(context: Context, listener: TextToSpeech.OnInitListener?, engine: String?, packageName: String?, useFallback: Boolean) {
            super.__constructor__(context, listener, engine, packageName, useFallback)
            Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
        }

        @Implementation
        override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
            Backend.log("spoken: $text")
            return super.speak(text, queueMode, params, utteranceId)
        }
    }
}
