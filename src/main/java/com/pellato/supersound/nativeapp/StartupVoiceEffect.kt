/*
 * Suspending startup step that prepares speech for NativeLocale.code, reporting progress percent
 * and failure through Compose state.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.startupVoiceEffect(
    grant: SpeakerGrant,
    activity: MainActivity,
    skipStartupVoice: MutableState<Boolean>,
    startupVoiceFailed: MutableState<Boolean>,
    startupVoicePercent: MutableIntState,
) {
    // When skipped or when the grant lacks ai, nothing runs and both states stay untouched.
    if (skipStartupVoice.value || !grant.ai) return
    startupVoiceFailed.value = false
    // Stops progress coroutines that start late from overwriting the -1 reset in finally.
    val finished = AtomicBoolean(false)
    try {
        val ready = prepareSpeechLanguage(activity.applicationContext, NativeLocale.code) { percent ->
            launch { if (!finished.get()) startupVoicePercent.intValue = percent }
        }
        startupVoiceFailed.value = ready.not()
    } finally {
        finished.set(true)
        startupVoicePercent.intValue = -1
    }
}
