package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.playerSheetContent(scheme: ColorScheme, coordinator: AudioCoordinator, api: Api, favorites: PlaybackFavorites, showPlaylist: MutableState<Boolean>, showPlayerSettings: MutableState<Boolean>) {
    DialogChrome()
    // Sheet height follows the screen height, clamped to 300..640 dp.
    Column(modifier = Modifier.fillMaxWidth().semantics { playerSurfaceSemantics() }.height((LocalConfiguration.current.screenHeightDp.dp * 0.55f).coerceIn(300.dp, 640.dp)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.TopStart) {
            Text(tr("\u6B4C\u5355"), modifier = Modifier.align(Alignment.Center), color = scheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp)) { PlayerIcon(12, "\u5173\u95ED\u6B4C\u5355", "playlist.close") { showPlaylist.value = false } }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(tr("\u5F53\u524D\u64AD\u653E"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(tr("${coordinator.layers.size} \u4E2A\u58F0\u97F3"), color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp), color = scheme.onSurface.copy(alpha = 0.15f))
        // weight(1f) gives the list whatever height the fixed-height sheet has left, keeping the
        // settings button visible below it.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp)) { addPlaylistItems(coordinator, api, favorites) }
        TextButton(onClick = { showPlayerSettings.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("playlist.settings")) { playerSettingsRow(scheme) }
    }
}

private fun LazyListScope.addPlaylistItems(coordinator: AudioCoordinator, api: Api, favorites: PlaybackFavorites) {
    // The placeholder shows only when there are no layers; the items call below then adds nothing.
    if (coordinator.layers.isEmpty()) item { Text("\u6CA1\u6709\u6B63\u5728\u64AD\u653E\u7684\u58F0\u97F3", modifier = Modifier.padding(24.dp)) }
    // Keying by instanceId keeps each row's state with its layer when layers are removed or
    // reordered. A layer whose info() is null takes its slot but draws nothing.
    items(coordinator.layers, key = { it.instanceId }) { layer ->
        val info = layer.info() ?: return@items
        // Only the ORIGINS layer that matches primaryOrigin counts as the origin, so the favorite
        // toggle and source line appear on that row alone.
        val isOrigin = info.type == AudioType.ORIGINS && coordinator.primaryOrigin == info.id
        val isFavorite = info.type == AudioType.ORIGINS && favorites.ids.any { it.id == info.id }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(info.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${info.type.label}${if (info.source == SoundSource.UPLOADED) " \u00b7 \u4E0A\u4F20" else ""}", fontSize = 12.sp)
                // Falls back to fixed text when counterpartyName is null.
                if (isOrigin && info.counterpartyId != null) Text(info.counterpartyName?.let { "\u6765\u81EA $it" } ?: "\u6765\u81EA\u540C\u4E00\u7528\u6237", fontSize = 11.sp)
            }
            // Sends the opposite of the current state; the icon, label and test tag switch with
            // isFavorite.
            if (isOrigin) PlayerIcon(if (isFavorite) 6 else 7, if (isFavorite) "\u53D6\u6D88\u6536\u85CF" else "\u6536\u85CF", if (isFavorite) "playlist.unfavorite" else "playlist.favorite") { api.setPlaybackFavorite(info.type.name, info.id, !isFavorite) }
            // Removes by instanceId, so only this layer instance goes, not other layers of the
            // same sound.
            PlayerIcon(11, "\u5220\u9664 ${info.name}", "playlist.remove") { coordinator.remove(layer.instanceId) }
        }
    }
}
