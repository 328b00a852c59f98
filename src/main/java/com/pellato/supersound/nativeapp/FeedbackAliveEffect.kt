package com.pellato.supersound.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Disposal sets the shared alive flag to false for pending callbacks.
 */
private class FeedbackAliveEffect(
    private val aliveDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        aliveDelegate.value = false
    }
}
