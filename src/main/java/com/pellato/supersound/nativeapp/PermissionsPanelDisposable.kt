/*
 * Unregisters the lifecycle observer when the owning Compose effect is disposed, so the observer
 * stops receiving lifecycle events once that panel leaves composition.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PermissionsPanelDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
