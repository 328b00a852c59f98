/*
 * Renders one saved track as a grid card that is always shown as a favorite. The track comes from
 * items by index, tapping it goes through GuardedPlayAction, and the favorite toggle goes through
 * RemoveFavoriteAction with the saved-list generation, loading and rows state.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicLong

internal class GridTrackItemContent(
    private val items: List<Track>,
    private val activity: MainActivity,
    private val savedGeneration: AtomicLong,
    private val savedRows: MutableState<List<Track>>,
    private val authPage: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val savedLoading: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val track = items[index]
        CatalogCard(
            api = activity.api,
            track = track,
            titleOverlay = false,
            isFavorite = true,
            isLoading = track.id in activity.audio.pendingIds,
            onClick = GuardedPlayAction(activity, track, savedRows, authPage, notice),
            onToggleFavorite = RemoveFavoriteAction(activity, track, savedGeneration, savedLoading, savedRows),
        )
    }
}
