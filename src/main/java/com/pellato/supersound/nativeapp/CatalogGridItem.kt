/*
 * Renders one catalog grid cell. It takes the track at the given index, checks whether that track
 * is a favorite and whether its audio is still pending, and passes those flags with two click
 * handlers to CatalogCard. Only activity and track are keys for remember, so each handler keeps
 * the state holders it captured when it was first created.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.CatalogGridItem(
    index: Int,
    items: List<Track>,
    activity: MainActivity,
    sleepCatalog: Boolean,
    tracks: MutableState<List<Track>>,
    filterFavorites: MutableState<Boolean>,
    category: MutableState<String>,
    catalogError: MutableState<String>,
) {
    // The index must lie within items, or the list lookup throws.
    val track = items[index]
    val api = activity.api
    val fav = activity.favorites.ids.contains(track.id)
    val loading = activity.audio.pendingIds.contains(track.id)
    CatalogCard(
        api,
        track,
        sleepCatalog,
        fav,
        loading,
        remember(activity, track) { PlayTrackClick(track, activity, tracks, filterFavorites, category, catalogError) },
        remember(activity, track) { FavoriteCatalogAction(activity, track, catalogError) },
    )
}
