/*
 * Click handler that removes a track from favorites and, on success, drops it from the saved-list
 * state.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong

internal class RemoveFavoriteAction(
    private val activity: MainActivity,
    private val track: Track,
    private val savedGeneration: AtomicLong,
    private val savedLoading: MutableState<Boolean>,
    private val savedRows: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        activity.favorites.remove(track) { ok ->
            if (ok) {
                savedGeneration.incrementAndGet()
                savedLoading.value = false
                // Filters by id, so every row sharing the track's id is removed.
                savedRows.value = savedRows.value.filterNot { saved -> saved.id == track.id }
            }
        }
    }
}
