/*
 * Stores percent in languagePercent, which recomposes any reader of that state.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableIntState

private suspend fun selectLanguageUpdate(percent: Int, languagePercent: MutableIntState) {
    languagePercent.intValue = percent
}
