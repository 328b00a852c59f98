/*
 * Click handler that toggles a track's favorite inside MainActivity.catalogAction, which receives
 * catalogError.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState

internal class FavoriteCatalogAction(
    private val activity: MainActivity,
    private val track: Track,
    private val catalogError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.catalogAction(catalogError) {
            // The toggle runs only if requireLogin returns normally.
            NativePolicy.requireLogin(activity.api.token)
            activity.favorites.toggle(track)
        }
    }
}
