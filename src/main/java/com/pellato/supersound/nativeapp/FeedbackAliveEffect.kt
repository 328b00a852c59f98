/*
 * Disposal hook for a Compose effect: it sets a shared alive flag to false when the effect leaves
 * composition.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class FeedbackAliveEffect(
    private val alive: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        alive.value = false
    }
}
