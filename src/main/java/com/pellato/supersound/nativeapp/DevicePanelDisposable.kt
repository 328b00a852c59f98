/*
 * Stops the speaker scan when the Compose effect that returned this result is disposed.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.DisposableEffectResult

internal class DevicePanelDisposable(private val speaker: Speaker) : DisposableEffectResult {
    override fun dispose() {
        speaker.stopScan()
    }
}
