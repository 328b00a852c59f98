package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Mini bar with one chip per coordinator layer in a scrolling strip, followed by a fixed control
 * that calls onOpen.
 */
@Composable
fun MiniPlayerBar(onOpen: () -> Unit, coordinator: AudioCoordinator, api: Api) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the strip only the width left after the 44dp open column, so that
        // control stays on screen however many layers exist. Extra chips scroll sideways.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the order of layers. With no layers the strip is empty, but the open
            // control still shows.
            coordinator.layers.forEach { layer ->
                Box(modifier = Modifier.width(76.dp).height(64.dp), contentAlignment = Alignment.TopStart) {
                    // Test tags are built from the track id, so they are unique only while no two
                    // layers share a track.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { selectLayer(coordinator, layer) }
                            .testTag("mix.chip.${layer.track.id}")
                            .semantics { chipSemantics(layer, this) },
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        NativeCover(api, layer.track, modifier = Modifier.size(34.dp).clip(CircleShape).border(2.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f), CircleShape))
                        Text(layer.track.displayTitle, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, maxLines = 1)
                    }
                    // Declared after the chip column, so it is drawn on top and gets taps in its
                    // 28dp top-end corner before the chip's select action.
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd).size(28.dp)
                            .clickable { removeLayer(coordinator, layer) }
                            .testTag("mix.chip.remove.${layer.track.id}")
                            .semantics { removeChipSemantics(layer, this) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The visible dot is 15dp, while the touch area stays 28dp.
                        Box(modifier = Modifier.size(15.dp).background(Color(0xFF595959), CircleShape), contentAlignment = Alignment.Center) {
                            TabSymbol(12, Color.White, 12.dp)
                        }
                    }
                }
            }
        }
        Column(
            modifier = Modifier.width(44.dp).height(64.dp)
                .clickable(onClick = onOpen)
                .testTag("mix.open")
                .semantics { openSemantics(this) },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            TabSymbol(9, MaterialTheme.colorScheme.primary, 20.dp)
            Text(tr("进入"), color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
            // Position of the first layer, without a leading zero hour part
            Text(tr(playerTime(coordinator.layers.firstOrNull()?.positionSeconds ?: 0).removePrefix("00:")), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
        }
    }
}
