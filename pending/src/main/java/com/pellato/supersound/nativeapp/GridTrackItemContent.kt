package com.pellato.supersound.nativeapp

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicLong

/**
 * Draws one track card in the grid. Add and save go to the activity with these shared state
 * holders.
 */
private class GridTrackItemContent(
    private val items: List<Track>,
    private val activity: MainActivity,
    private val savedGeneration: AtomicLong,
    private val savedRows: MutableState<List<Track>>,
    private val authPage: MutableState<AuthPage>,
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
            showMeta = true,
            compact = true,
            loading = track.id in activity.audio.pendingIds,
            onAdd = {
                activity.handleCatalogAddSelect(
                    track = track,
                    savedRows = savedRows,
                    authPage = authPage,
                    message = notice,
                )
            },
            onSave = {
                activity.saveTrackForLater(
                    track = track,
                    savedGeneration = savedGeneration,
                    loading = savedLoading,
                    savedRows = savedRows,
                )
            },
        )
    }
}
