/*
 * Suspends the learning model when the Compose effect that returned this object leaves
 * composition.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class LearningDisposeEffect(
    private val model: Learning
) : DisposableEffectResult {
    override fun dispose() {
        model.suspend()
    }
}
