package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.setTestTagsAsResourceId
import androidx.compose.ui.unit.sp

// One list item per playing layer, keyed by the layer's track id.
private fun LazyListScope.addLayerItems(coordinator: AudioCoordinator, api: Api, favorites: PlaybackFavorites) {
    // Keying by track id keeps each card's state attached to its layer when layers are added,
    // removed or reordered; two layers with the same track id would break Compose's rule that keys
    // be unique.
    items(coordinator.layers, key = { it.track.id }) { layer ->
        LayerCard(layer, api, favorites, coordinator)
    }
}

// Exposes test tags as Android resource ids so UI automation can find them.
@OptIn(ExperimentalComposeUiApi::class)
private fun SemanticsPropertyReceiver.testTags() {
    // The flag also applies to this node's descendants.
    testTagsAsResourceId = true
}

// Clears a visibility flag, e.g. when a sheet or dialog is dismissed.
private fun hide(state: MutableState<Boolean>) {
    state.value = false
}

// Sets a visibility flag to open the matching sheet or dialog.
private fun show(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
private fun RowScope.VolumeSettingsLabel(scheme: ColorScheme) {
    Text(tr("音量与播放设置"), color = scheme.onSurface, fontSize = 13.sp)
}
