/*
 * Click handler that forwards one track and the catalog screen's states to MainActivity.play on
 * every click.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState

internal class PlayTrackClick(
    private val track: Track,
    private val activity: MainActivity,
    private val tracks: MutableState<List<Track>>,
    private val filterFavorites: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val catalogError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Argument order differs from the constructor, with track passed last.
        MainActivity.play(activity, tracks, filterFavorites, category, catalogError, track)
    }
}
