package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Floating mini player for one audio layer, with a progress bar along the bottom edge.
 */
@Composable
private fun MusicMiniPlayerBar(
    api: Api,
    coordinator: AudioCoordinator,
    layer: AudioCoordinator.Layer,
    onTap: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A completed track counts as paused, so the button offers play instead of pause once playback
    // ends.
    val isPaused = coordinator.masterPaused || layer.paused || layer.completed
    // Zero or missing duration yields 0 rather than dividing by it. The result is clamped so a
    // position past the end shows full: 90 of 180 seconds gives 0.5, and 200 of 180 gives 1.0.
    val progress = if (layer.durationSeconds > 0) {
        (layer.positionSeconds.toFloat() / layer.durationSeconds).coerceIn(0f, 1f)
    } else {
        0f
    }
    Surface(
        color = colors.surface,
        shape = RoundedCornerShape(18.dp),
        shadowElevation = 4.dp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp)
            .testTag("music.mini"),
    ) {
        // Each callback captures this layer's track id, so the controls act on the shown track and
        // not on whatever the coordinator plays next.
        MusicMiniPlayerBarContent(
            layer = layer,
            isPlaying = !isPaused,
            progress = progress,
            onTap = onTap,
            onTogglePlay = { coordinator.toggle(layer.track.id) },
            onPrev = { coordinator.prevInChannel(layer.track.id) },
            onNext = { coordinator.nextInChannel(layer.track.id) },
            api = api,
            colorScheme = colors,
        )
    }
}

@Composable
private fun MusicMiniPlayerBarContent(
    layer: AudioCoordinator.Layer,
    isPlaying: Boolean,
    progress: Float,
    onTap: () -> Unit,
    onTogglePlay: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    api: Api,
    colorScheme: ColorScheme,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Tapping anywhere in the row opens the player page, the same as the chevron button at the
        // end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = tr("进入播放页"),
                    onClick = onTap,
                )
                .semantics {
                    contentDescription = tr("进入播放页")
                }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 封面（与「声部」交互无关，只做静态展示）
            BoxWithConstraints(modifier = Modifier.size(40.dp)) {
                // The cover is decorative, and the row's own description covers it. The faint
                // backdrop is clipped to the same rounded tile, so a missing or failed image still
                // leaves a visible placeholder.
                AsyncImage(
                    model = resolveUrl(api, coverUrlFor(layer.track)),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .testTag("music.mini-cover"),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight( 1f)) {
                Text(
                    text = layer.track.name,
                    color = colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = layer.track.channel.ifBlank { tr("未知艺人") },
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(6.dp))
            ControlButton(
                icon = Icons.Default.SkipPrevious,
                label = tr("上一首"),
                onClick = onPrev,
                tag = "music.mini-prev",
                tint = colorScheme.onSurface,
            )
            // The icon and its spoken label switch together so accessibility always announces the
            // action a tap will perform.
            ControlButton(
                icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                label = if (isPlaying) tr("暂停") else tr("继续"),
                onClick = onTogglePlay,
                tag = "music.mini-playpause",
                tint = colorScheme.onSurface,
            )
            ControlButton(
                icon = Icons.Default.SkipNext,
                label = tr("下一首"),
                onClick = onNext,
                tag = "music.mini-next",
                tint = colorScheme.onSurface,
            )
            ControlButton(
                icon = Icons.Default.ChevronRight,
                label = tr("进入播放页"),
                onClick = onTap,
                tag = "music.mini-full",
                tint = colorScheme.onSurfaceVariant,
            )
        }
        // 进度条沿圆角底边
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .testTag("music.mini-progress"),
            color = colorScheme.primary,
            trackColor = colorScheme.primary.copy(alpha = 0.18f),
        )
    }
}
