/*
 * Starts the catalog when invoked. It first resets the selected category and then calls load,
 * passing the generation counter, loading flag, paging state, track list and error state it holds.
 * Both steps run on the calling thread, in that order.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong

internal class CatalogStartTask(private val sleepCatalog: Boolean, private val category: MutableState<String>, private val catalogGeneration: AtomicLong, private val showCatalog: Boolean, private val activity: MainActivity, private val loading: MutableState<Boolean>, private val catalogHasMore: MutableState<Boolean>, private val tracks: MutableState<List<Track>>, private val catalogPage: MutableIntState, private val catalogError: MutableState<String>, private val musicBrowsingAllowed: Boolean) {
    operator fun invoke() {
        resetCategory(category)
        reloadCatalog()
    }
    private fun resetCategory(category: MutableState<String>) {
        // The new value depends only on sleepCatalog, so repeated starts always reset to the same
        // category.
        category.value = if (sleepCatalog) "自然" else "全部"
    }
    private fun reloadCatalog() {
        // The state holders go to load unchanged, so load updates the same states the caller owns.
        load(catalogGeneration, showCatalog, sleepCatalog, activity, loading, catalogHasMore, tracks, catalogPage, catalogError, musicBrowsingAllowed)
    }
}
