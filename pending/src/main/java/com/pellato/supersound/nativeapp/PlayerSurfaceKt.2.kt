package com.pellato.supersound.nativeapp

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// This file holds a slice of the player surface's top-level helpers. It covers the
// rotation of the spinning layer, the decorative rings and progress marker drawn on
// the canvas, the track title text, and the accessibility labels and click handlers
// for the sleep timer, play/pause and playlist controls.
// Members used here but declared in other parts:
//   private fun setPlaylistVisible(state: MutableState<Boolean>, visible: Boolean)
//   private fun setTimerVisible(state: MutableState<Boolean>, visible: Boolean)
//   private fun rotationAngle(state: State<Float>): Float


private fun GraphicsLayerScope.rotationLayer(value: State<Float>) {
    rotationZ = rotationAngle(value)
}

private fun DrawScope.drawDecorativeRings() {
    // Each ring is inset 8dp further than the last, from 12dp up to 44dp. On a 200×300dp canvas
    // the radii run from 88dp down to 56dp.
    repeat(5) { index ->
        val radius = minOf(size.width, size.height) / 2f - (12.dp + index * 8.dp).toPx()
        drawCircle(
            color = Color.White.copy(alpha = 0.018f),
            radius = radius,
            style = Stroke(width = 1.dp.toPx())
        )
    }
}
private fun trackTitle(layer: AudioCoordinator.Layer): CharSequence = layer.track.displayTitle

// The filled part of the line is only drawn when count is positive; the knob always follows progress.
private fun DrawScope.drawProgressMarker(
    colorScheme: ColorScheme,
    count: Int,
    progress: Float
) {
    // The track, the filled part and the knob all share this vertical center.
    val centerY = size.height / 2f
    drawLine(
        color = colorScheme.onSurface.copy(alpha = 0.25f),
        start = Offset(0f, centerY),
        end = Offset(size.width, centerY),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round
    )
    if (count > 0) {
        drawLine(
            color = colorScheme.onSurface.copy(alpha = 0.8f),
            start = Offset(0f, centerY),
            end = Offset((size.width * progress), centerY),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
    drawCircle(
        color = colorScheme.onSurface.copy(alpha = 0.85f),
        radius = 4.dp.toPx(),
        center = Offset(4.dp.toPx() + ((size.width - 8.dp.toPx()) * progress), centerY)
    )
}
private fun showSleepTimerPicker(timerVisible: MutableState<Boolean>) = setTimerVisible(timerVisible, true)

private fun SemanticsPropertyReceiver.sleepTimerSemantics() {
    contentDescription = tr("\u7761\u7720\u5b9a\u65f6")
}
private fun togglePlayback(coordinator: AudioCoordinator) {
    // Music mode has its own toggle. Every other mode goes through the coordinator's general
    // toggle.
    if (coordinator.isMusic) coordinator.toggleMusicPlayback() else coordinator.toggle()
}

private fun SemanticsPropertyReceiver.playPauseSemantics(
    coordinator: AudioCoordinator,
    paused: Boolean
) {
    contentDescription = tr(
        when {
            paused -> "\u7ee7\u7eed\u64ad\u653e"
            coordinator.isMusic -> "\u6682\u505c"
            else -> "\u6682\u505c\u5168\u90e8"
        }
    )
}
private fun openPlaylist(playlistVisible: MutableState<Boolean>) = setPlaylistVisible(playlistVisible, true)

private fun SemanticsPropertyReceiver.playlistSemantics() {
    contentDescription = tr("\u770b\u6b4c\u5355")
}
