/*
 * Keeps the app's display language as Compose state: selection is the stored choice, or the system
 * marker, and code is the language tag actually used. initialize loads the saved choice once,
 * select validates and saves a new one, and both recompute code through refresh. The tr helpers
 * translate text with the current code.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object NativeLocale {
    var code by mutableStateOf("zh-Hans")
        private set
    private var preferences: SharedPreferences? = null
    var selection by mutableStateOf(LanguagePolicy.system)
        private set

    @Synchronized
    fun initialize(context: Context) {
        // Only the first call loads preferences; later calls just refresh.
        if (preferences == null) {
            preferences = context.applicationContext.getSharedPreferences("native-language", Context.MODE_PRIVATE)
            // A stored value that is not in the supported list falls back to the system choice.
            selection = preferences?.getString(LanguagePolicy.preferenceKey, null)
                ?.takeIf { LanguagePolicy.supported.contains(it) } ?: LanguagePolicy.system
        }
        refresh()
    }

    fun refresh() {
        code = if (selection == LanguagePolicy.system) {
            // For the system choice, the device's locale tags are passed in the device's order so
            // LanguagePolicy.resolve can pick the code.
            LanguagePolicy.resolve(selection, LocaleList.getDefault().run { List(size()) { get(it).toLanguageTag() } })
        } else {
            selection
        }
    }

    fun select(value: String) {
        selection = value.takeIf(LanguagePolicy.supported::contains) ?: LanguagePolicy.system
        // Before initialize, preferences is null, so the choice applies but is not saved.
        preferences?.edit()?.putString(LanguagePolicy.preferenceKey, selection)?.apply()
        refresh()
    }
}

fun tr(text: String): String = LanguagePolicy.translate(text, NativeLocale.code)

@JvmName("trReceiver")
fun String.tr(): String = tr(this)

/**
 * Tracks with a blank localAudio get a translated title; the rest keep their title unchanged.
 */
val Track.displayTitle: String
    get() = if (localAudio.isBlank()) title else tr(title)
