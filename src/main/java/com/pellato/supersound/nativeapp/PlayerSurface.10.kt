package com.pellato.supersound.nativeapp

import androidx.compose.runtime.State

/** Toggles playback on the coordinator. */
private fun toggleCoordinator(coordinator: AudioCoordinator) {
    coordinator.toggle()
}

/** Reads the current value of an animated float state. */
private fun readFloatState(state: State<Float>): Float {
    // Reading value inside a snapshot-observing scope makes that scope re-run when this state
    // changes.
    return state.value
}

/** Wraps a fixed value as a float provider. */
private fun floatProvider(value: Float): () -> Float = { value }
