package com.pellato.supersound.nativeapp

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun BoxWithConstraintsScope.PlayerSurfaceContent(coordinator: AudioCoordinator, layer: AudioCoordinator.Layer?, scheme: ColorScheme, favorites: PlaybackFavorites, duration: Int, position: Int, api: Api, timerOpen: MutableState<Boolean>, playlistOpen: MutableState<Boolean>) {
    // The disc is the smaller of 88% of the width and 49% of the height, so it fits either way;
    // 400dp by 800dp gives min(352, 392) = 352dp.
    val discSize = minOf(maxWidth * 0.88f, maxHeight * 0.49f)
    // Turns 15 degrees per elapsed mix second (4 s gives 60 degrees), and the 250 ms tween smooths
    // the jumps between updates.
    val rotation = animateFloatAsState(coordinator.mixElapsedSeconds * 15f, tween(250), label = "record-rotation")
    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp), verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.weight(1f))
        // graphicsLayer comes before background, so the uneven sweep gradient, the grooves and the
        // cover all rotate together; requiredSize keeps the disc at discSize even when the column
        // offers less room.
        Box(Modifier.align(Alignment.CenterHorizontally).requiredSize(discSize).graphicsLayer { applyRecordRotation(rotation, this) }.background(Brush.sweepGradient(listOf(Color(0xFF040404), Color(0xFF292929), Color.Black, Color(0xFF0D0D0D), Color.Black, Color(0xFF212121), Color(0xFF040404))), CircleShape), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize(), onDraw = { drawRecordGroove(this) })
            // With no layer the disc shows no cover; the cover fills 54% of the disc and is
            // clipped round so it turns cleanly.
            layer?.let { NativeCover(api, it.track, Modifier.fillMaxSize(0.54f).clip(CircleShape)) }
        }
        Spacer(Modifier.weight(1f))
        Text(layer?.track?.let(::getDisplayTitle) ?: tr("暂无播放声音"), color = scheme.onSurface, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("player.title"))
        Text(coordinator.layers.joinToString(" | ") { layerLabel(it) }, color = scheme.onSurfaceVariant, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 10.dp).testTag("player.composition"))
        if (coordinator.failure.isNotBlank()) Text(tr(coordinator.failure), color = Color(0xFFFF9F0A), fontSize = 12.sp)
        if (favorites.message.isNotBlank()) Text(tr(favorites.message), color = Color(0xFFFF9F0A), fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        // A zero or negative duration gives 0 instead of dividing by it; otherwise 90 of 360 gives
        // 0.25, clamped to 0..1.
        val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        Canvas(Modifier.fillMaxWidth().height(8.dp), onDraw = { drawProgress(scheme, duration, progress, this) })
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(tr(playerTime(position)), color = scheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.testTag("player.elapsed"))
            // A known duration is shown as a time; music without one shows a placeholder, and
            // other sounds show the looping label.
            Text(tr(if (duration > 0) playerTime(duration) else if (coordinator.isMusic()) "--:--" else "循环播放"), color = scheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.testTag("player.duration"))
        }
        Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The ended label appears only when a timer was set and its remaining time has reached
            // zero.
            Column(Modifier.size(68.dp).clickable { toggleTimerSheet(timerOpen) }.testTag("player.timer").semantics { timerSemantics(this) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { TabSymbol(10, scheme.onSurface, 24.dp); Text(tr(if (coordinator.timerDurationSeconds > 0 && coordinator.remainingSeconds == 0) "定时结束" else "睡眠定时"), color = scheme.onSurface, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp)) }
            // Music shows the play symbol while its layer is paused or finished
            val pausedState = coordinator.masterPaused || (coordinator.isMusic() && (layer?.paused == true || layer?.completed == true))
            // Clicks are off during a conversation, and toggleSemantics marks the button disabled
            // to match.
            Box(Modifier.size(68.dp).background(Color(0xFF0088FE), CircleShape).clickable(enabled = !coordinator.conversation) { togglePlayback(coordinator) }.testTag("player.toggle").semantics { toggleSemantics(pausedState, coordinator, this) }, contentAlignment = Alignment.Center) { TabSymbol(if (pausedState) 17 else 16, scheme.onPrimary, 28.dp) }
            Column(Modifier.size(68.dp).clickable { openPlaylist(playlistOpen) }.testTag("player.playlist").semantics { playlistSemantics(this) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { TabSymbol(11, scheme.onSurface, 24.dp); Text(tr("看歌单"), color = scheme.onSurface, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp)) }
        }
    }
}

private fun DrawScope.drawRecordGroove(scope: DrawScope) {
    val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
    // This is the full diameter, so every radius below divides it; at 300px the fill is about
    // 141.5px and the grooves about 87px and 52px.
    val radius = minOf(scope.size.width, scope.size.height)
    drawCircle(Brush.radialGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.22f), Color(0xFF101012)), center, radius / 2f), radius / 2.12f, center)
    drawCircle(Color(0xFF2A2A2D), radius / 3.45f, center, style = Stroke(width = 2f))
    drawCircle(Color(0xFF1B1B1E), radius / 5.75f, center, style = Stroke(width = 2f))
}

/**
 * Reading the state inside the layer block lets rotation changes update the layer without
 * recomposing the content.
 */
private fun applyRecordRotation(rotation: State<Float>, scope: GraphicsLayerScope) { scope.rotationZ = rotation.value }

/**
 * The faint track is always drawn; the fill and thumb only when the duration is known.
 */
private fun DrawScope.drawProgress(scheme: ColorScheme, duration: Int, progress: Float, scope: DrawScope) {
    val center = scope.size.height / 2f
    scope.drawLine(scheme.onSurfaceVariant.copy(alpha = 0.18f), Offset(0f, center), Offset(scope.size.width, center), 5f)
    if (duration > 0) {
        val x = scope.size.width * progress
        scope.drawLine(scheme.onSurfaceVariant, Offset(0f, center), Offset(x, center), 5f)
        scope.drawCircle(scheme.onSurfaceVariant, 9f, Offset(x, center))
    }
}

/**
 * Any unrecognised sound type gets the ambience label.
 */
private fun layerLabel(layer: AudioCoordinator.Layer): String {
    val base = when (layer.track.soundType) {
        "music" -> "音乐"
        "composition" -> "练习"
        "sleep_ambience" -> "睡眠"
        "link" -> "链接"
        else -> "环境"
    }
    // The completed suffix is joined before translation, so tr receives the combined text.
    return tr(base + if (layer.completed) "已完成" else "")
}

/**
 * This only opens the sheet and never closes it.
 */
private fun toggleTimerSheet(open: MutableState<Boolean>) { open.value = true }
private fun timerSemantics(properties: SemanticsPropertyReceiver) { with(properties) { contentDescription = tr("睡眠定时"); role = Role.Button } }
/**
 * Music toggles its own track; every other sound toggles the whole mix.
 */
private fun togglePlayback(coordinator: AudioCoordinator) { if (coordinator.isMusic()) coordinator.togglePlayback() else coordinator.toggleMixPlayback() }
private fun toggleSemantics(paused: Boolean, coordinator: AudioCoordinator, properties: SemanticsPropertyReceiver) { with(properties) {
    // The description names the action a tap performs, while the state description names the
    // current state, so the two are opposite.
    contentDescription = if (paused) tr("播放") else tr("暂停")
    stateDescription = if (paused) tr("暂停") else tr("播放")
    role = Role.Button
    if (coordinator.conversation) disabled()
} }
private fun openPlaylist(open: MutableState<Boolean>) { open.value = true }
private fun playlistSemantics(properties: SemanticsPropertyReceiver) { with(properties) { contentDescription = tr("看歌单"); role = Role.Button } }
