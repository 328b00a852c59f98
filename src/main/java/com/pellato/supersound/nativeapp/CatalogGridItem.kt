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
    val t = items[index]
    val api = activity.api
    // Favorite and pending state are read fresh on every recomposition, not remembered.
    val fav = activity.favorites.ids.contains(t.id)
    val loading = activity.audio.pendingIds.contains(t.id)
    CatalogCard(
        api,
        t,
        sleepCatalog,
        fav,
        loading,
        remember(activity, t) { PlayTrackClick(t, activity, tracks, filterFavorites, category, catalogError) },
        remember(activity, t) { FavoriteCatalogAction(activity, t, catalogError) },
    )
}
