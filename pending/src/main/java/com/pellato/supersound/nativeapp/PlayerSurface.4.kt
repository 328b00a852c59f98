package com.pellato.supersound.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private fun Modifier.openPlayerDescription(): Modifier = semantics {
    contentDescription = tr("进入播放页面")
}

private fun Modifier.playPauseDescription(paused: Boolean): Modifier = semantics {
    contentDescription = tr(if (paused) "继续播放" else "暂停")
}

private fun toggleMiniPlayerPlayback(audio: AudioCoordinator) {
    audio.toggleMusicPlayback()
}

@Composable
private fun PlayPauseIcon(paused: Boolean, scheme: ColorScheme) {
    TabSymbol(
        if (paused) 17 else 16,
        scheme.onSurface,
        24.dp,
    )
}

private fun Modifier.progressDescription(): Modifier = semantics {
    contentDescription = tr("播放进度")
}

private fun Modifier.playerIconDescription(description: String): Modifier = semantics {
    contentDescription = tr(description)
}

@Composable
private fun PlayerIcon(
    icon: Int,
    description: String,
    testTag: String = "",
    size: Dp = 44.dp,
    symbolSize: Dp = 25.dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .playerIconDescription(description),
        contentAlignment = Alignment.Center,
    ) {
        TabSymbol(icon, MaterialTheme.colorScheme.onSurface, symbolSize)
    }
}

@Composable
fun PlayerSurface(
    api: Api,
    audio: AudioCoordinator,
    favorites: PlaybackFavorites,
    assistant: AssistantController,
    close: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // These flags survive recomposition but reset each time the player is reopened.
    var musicLibrary by remember { mutableStateOf(false) }
    var musicSortMenuOpen by remember { mutableStateOf(false) }
    var rhythmPickerOpen by remember { mutableStateOf(false) }
    val layer = audio.layers.firstOrNull()
    // A missing music layer or an unset timer yields 0, which the position step treats as having
    // no timer.
    val targetSeconds = if (audio.isMusic()) layer?.durationSeconds ?: 0 else audio.timerDurationSeconds
    // Music reports the first layer's position, or 0 with no layer. With a timer, elapsed time is
    // target minus remaining, floored at 0: a 600 s timer with 450 s left gives 150. Without a
    // timer, the mix's elapsed seconds are truncated to whole seconds.
    val positionSeconds = if (audio.isMusic()) layer?.positionSeconds ?: 0 else if (targetSeconds > 0) (targetSeconds - audio.remainingSeconds).coerceAtLeast(0) else audio.mixElapsedSeconds.toInt()
    // Closes the player once nothing is left to play.
    LaunchedEffect(audio.layers.isEmpty()) { if (audio.layers.isEmpty()) close() }
    // Keyed on Unit, so pageChanged runs once per time the player enters composition, and
    // pageClosed always pairs with it when the player leaves.
    DisposableEffect(Unit) { assistant.pageChanged(); onDispose { assistant.pageClosed() } }

    // Full width and no system-window insets let the player cover the whole screen; dismissing it
    // takes the same close path as running out of layers.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        AssistantProvider(assistant) {
        PlayerSurfaceBox(
            api = api,
            coordinator = audio,
            favorites = favorites,
            close = close,
            scheme = scheme,
            positionSeconds = positionSeconds,
            targetSeconds = targetSeconds,
            layer = layer,
            musicLibrary = musicLibrary,
            updateMusicLibrary = { musicLibrary = it },
            musicSortMenuOpen = musicSortMenuOpen,
            updateMusicSortMenuOpen = { musicSortMenuOpen = it },
            rhythmPickerOpen = rhythmPickerOpen,
            updateRhythmPickerOpen = { rhythmPickerOpen = it },
        )
        }
    }
}
