/*
 * When a Compose effect is disposed, increments a shared counter so work holding an older value
 * sees it is stale.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicLong

class GenerationDisposable(
    private val generation: AtomicLong
) : DisposableEffectResult {
    override fun dispose() {
        generation.incrementAndGet()
    }
}
