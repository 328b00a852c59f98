/*
 * Resolves the chosen language against the system locale tags, prepares it for speech with
 * progress posted to Compose state, then selects the locale or flags failure.
 */
package com.pellato.supersound.nativeapp

import android.os.LocaleList
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Progress writes are launched on scope; the finally block clears preparingLanguage even if
 * preparation throws or the coroutine is cancelled.
 */
internal class PrepareLanguageAction(private val choice: String, private val activity: MainActivity, private val languagePercent: MutableIntState, private val languagePreparationFailed: MutableState<Boolean>, private val preparingLanguage: MutableState<Boolean>) {suspend fun run(scope: CoroutineScope) { try { val locales = LocaleList.getDefault(); val systemLocales = buildList<String> { repeat(locales.size()) { index -> add(locales[index].toLanguageTag()) } }; val requested = LanguagePolicy.resolve(choice, systemLocales); val prepared = prepareSpeechLanguage(activity.applicationContext, requested) { percent -> scope.launch { languagePercent.intValue = percent } }; if (prepared) NativeLocale.select(choice) else languagePreparationFailed.value = true } finally { preparingLanguage.value = false } } }
