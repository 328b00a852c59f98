/*
 * Makes sure a voice exists for a language before speaking. It first asks the system
 * text-to-speech engine, on the main thread and within five seconds, whether an installed voice
 * for the locale can be set. If not, and offline speech covers the language, it downloads a voice
 * on the IO dispatcher and reports progress through onDownload.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import com.syvoza.voice.OfflineSpeechPolicy
import com.syvoza.voice.SuperSoundSpeech
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun prepareSpeechLanguage(
  context: Context,
  language: String,
  onDownload: (Int) -> Unit = {},
): Boolean {
  // Languages outside LanguagePolicy.supported count as ready without any check.
  if (!LanguagePolicy.supported.contains(language)) return true
  val locale = Locale.forLanguageTag(LanguagePolicy.speechLocale(language))
  // Checks whether a system TTS engine already has an installed voice for the locale.
  val installed = withTimeoutOrNull(5_000) {
    suspendCancellableCoroutine { continuation ->
      val main = Handler(Looper.getMainLooper())
      var speaker: TextToSpeech? = null
      // If the timeout cancels the wait, the engine is shut down on the main thread.
      continuation.invokeOnCancellation { main.post { speaker?.shutdown() } }
      try {
        // With no TTS service on the device, the answer is false and no engine is built.
        if (context.packageManager
            .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .isEmpty()
        ) {
          continuation.resume(false)
          return@suspendCancellableCoroutine
        }
        speaker = TextToSpeech(context.applicationContext) { status ->
          main.post {
            val engine = speaker
            val ready =
              runCatching {
                // The voice is ready only when init succeeded, the locale is at least
                // LANG_AVAILABLE and setVoice accepts the installed voice; any exception counts as
                // not ready.
                status == TextToSpeech.SUCCESS &&
                  engine != null &&
                  engine.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE &&
                  SuperSoundSpeech.installedVoice(engine, locale)?.let { voice ->
                    engine.setVoice(voice) == TextToSpeech.SUCCESS
                  } == true
              }.getOrDefault(false)
            speaker?.shutdown()
            speaker = null
            // The isActive check avoids resuming a continuation already cancelled by the timeout.
            if (continuation.isActive) continuation.resume(ready)
          }
        }
      } catch (error: RuntimeException) {
        speaker?.shutdown()
        if (continuation.isActive) continuation.resume(false)
      }
    }
  } == true
  // A timeout gives null, which == true turns into false before this choice.
  if (installed || !OfflineSpeechPolicy.supported(language)) return installed
  // Falls back to downloading the offline voice; progress is reported as a percentage capped at 99.
  return try {
    withContext(Dispatchers.IO) {
      val active = currentCoroutineContext()[Job]
      var reported = -1
      // The download keeps going only while this coroutine's job is still active.
      SuperSoundSpeech.prepareDownload(
        context.applicationContext,
        language,
        { active != null && active.isActive },
      ) { downloaded, total ->
        val percent = ((downloaded * 100) / total).toInt().coerceAtMost(99)
        // Only a change in percent reaches onDownload, so chunks within one percent make one call.
        if (percent != reported) {
          reported = percent
          onDownload(percent)
        }
      }
    }
    true
  } catch (cancelled: CancellationException) {
    // Cancellation is rethrown rather than logged and reported as a false result.
    throw cancelled
  } catch (failure: Exception) {
    Log.w("SuperSoundVoice", "Voice preparation failed for $language", failure)
    false
  }
}
