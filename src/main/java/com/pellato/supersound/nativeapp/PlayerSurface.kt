/*
 * Draws the playback UI: a mini player docked at the bottom, a full-screen player dialog, and the
 * bottom sheets that open from that dialog for the playlist, the sleep timer and the mixer
 * settings. AudioCoordinator holds all playback state. These composables read its layers, flags
 * and times on each composition, and on taps they call its methods; they never change playback
 * data themselves. The only UI state kept here is the three sheet flags in PlayerSurfaceBox, which
 * the sheets set and clear. PlayerSurface turns the coordinator's times into one position and one
 * target in seconds. Those values flow down to the progress marker and the time labels.
 */
package com.pellato.supersound.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Picks the mini bar's layout from the coordinator. Music gets a single-track bar with transport
 * buttons. A mix gets a row of chips, one for each layer.
 */
@Composable
fun MiniPlayerBar(api: Api, audio: AudioCoordinator, open: () -> Unit) {
    // Music mode looks only at the first layer. With no layers it draws nothing. The return keeps
    // the mix bar from also appearing in music mode.
    if (audio.isMusic) {
        audio.layers.firstOrNull()?.let { layer ->
            MusicMiniPlayerBar(api, audio, layer, open)
        }
        return
    }
    // A background luminance below 0.5 counts as a dark theme, which gets a fixed container color
    // instead of the scheme's surface.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        RoundedCornerShape(38.dp),
        if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFF211F29) else MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
    ) { MixMiniPlayerBarContent(open, audio, api) }
}

/**
 * Formats seconds as hours, minutes and seconds, each at least two digits. For example, 3725 gives
 * "01:02:05" and 59 gives "00:00:59". Hours are never wrapped, so 360000 gives "100:00:00".
 */
fun playerTime(seconds: Int): String {
    // Negative input, such as a remaining time that has passed zero, is shown as "00:00:00".
    val s = seconds.coerceAtLeast(0)
    return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
}

/**
 * Mix layout of the mini bar. A row of layer chips scrolls sideways and fills the free width, and
 * a fixed 44dp column at the end opens the full player.
 */
@Composable
fun MixMiniPlayerBarContent(onOpen: () -> Unit, coordinator: AudioCoordinator, api: Api) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the chip row whatever width the open column leaves. horizontalScroll
        // lets any number of chips fit by scrolling instead of squeezing them.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip is a 76 by 64 dp box with two tap areas. The body pauses or resumes that
            // layer, and the corner badge removes it. Both test tags carry the track id.
            coordinator.layers.forEach { layer ->
                Box(modifier = Modifier.width(76.dp).height(64.dp), contentAlignment = Alignment.TopStart) {
                    // The body fills the whole chip, so a tap anywhere outside the corner badge
                    // toggles the layer.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { toggleLayer(coordinator, layer) }
                            .testTag("mix.chip.${layer.track.id}")
                            .semantics { chipSemantics(layer, this) },
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        NativeCover(api, layer.track, modifier = Modifier.size(34.dp).clip(CircleShape).border(2.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f), CircleShape))
                        Text(layer.track.displayTitle, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, maxLines = 1)
                    }
                    // The badge is declared after the body, so it sits on top and takes taps in
                    // its corner before the body does. Its 28dp touch area is larger than the 15dp
                    // dot drawn inside it.
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd).size(28.dp)
                            .clickable { removeLayer(coordinator, layer) }
                            .testTag("mix.chip.remove.${layer.track.id}")
                            .semantics { removeChipSemantics(layer, this) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(modifier = Modifier.size(15.dp).background(Color(0xFF595959), CircleShape), contentAlignment = Alignment.Center) {
                            TabSymbol(12, Color.White, 12.dp)
                        }
                    }
                }
            }
        }
        // Tapping this column calls onOpen, the same callback the music bar uses to enter the
        // player page.
        Column(
            modifier = Modifier.width(44.dp).height(64.dp)
                .clickable(onClick = onOpen)
                .testTag("mix.open")
                .semantics { openSemantics(this) },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The column stacks a glyph, a label and the first layer's time with a "00:" hour
            // prefix removed. For example, 125 seconds shows "02:05", while 3725 keeps its hour as
            // "01:02:05".
            TabSymbol(9, MaterialTheme.colorScheme.primary, 20.dp)
            Text(tr("进入"), color = MaterialTheme.colorScheme.primary, fontSize = 10.sp)
            // Position of the first layer, without a leading zero hour part
            Text(tr(playerTime(coordinator.layers.firstOrNull()?.positionSeconds ?: 0).removePrefix("00:")), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
        }
    }
}

/** A chip pauses or resumes its own layer; the rest of the mix plays on. */
private fun toggleLayer(coordinator: AudioCoordinator, layer: AudioCoordinator.Layer) = coordinator.toggleLayer(layer.track.id)
/**
 * Reads layer.paused when the semantics block runs, so the spoken action is resume for a paused
 * layer and pause otherwise.
 */
private fun chipSemantics(layer: AudioCoordinator.Layer, properties: SemanticsPropertyReceiver) { properties.contentDescription = tr(if (layer.paused) "继续此声音" else "暂停此声音") }
/**
 * Removal goes by track id, so the coordinator decides which layer the id matches.
 */
private fun removeLayer(coordinator: AudioCoordinator, layer: AudioCoordinator.Layer) = coordinator.remove(layer.track.id)
private fun removeChipSemantics(layer: AudioCoordinator.Layer, properties: SemanticsPropertyReceiver) { properties.contentDescription = tr("移除${layer.track.displayTitle}") }
private fun openSemantics(properties: SemanticsPropertyReceiver) { properties.contentDescription = tr("进入播放页") }

/**
 * Music layout of the mini bar. It derives a paused flag and a 0..1 progress value from the
 * coordinator and the given layer, then hands them, with callbacks, to a stateless content
 * composable.
 */
@Composable
private fun MusicMiniPlayerBar(
    api: Api,
    coordinator: AudioCoordinator,
    layer: AudioCoordinator.Layer,
    onTap: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Any of the three flags makes the bar show as paused, so a finished track offers play instead
    // of pause.
    val isPaused = coordinator.masterPaused || layer.paused || layer.completed
    // For example, 45 of 180 seconds gives 0.25. The guard keeps an unknown duration of zero from
    // dividing by zero, and coerceIn caps a position past the end at 1.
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
        // The controls act on the music the coordinator holds: its own toggle, and skips within
        // the queue the shown track came with.
        MusicMiniPlayerBarContent(
            layer = layer,
            isPlaying = !isPaused,
            progress = progress,
            onTap = onTap,
            onTogglePlay = { toggleMiniPlayerPlayback(coordinator) },
            onPrev = { coordinator.skipMusic(-1) },
            onNext = { coordinator.skipMusic(1) },
            api = api,
            colorScheme = colors,
        )
    }
}

/**
 * Stateless row for the music mini bar. Every value and action comes in as a parameter, so the
 * caller alone decides what play, skip and tap do.
 */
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
        // The whole row opens the player page. The icon buttons inside it have their own
        // clickables, which take their taps first, so only taps outside them open the page.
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
                NativeCover(
                    api,
                    layer.track,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .testTag("music.mini-cover"),
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the title and artist column shrink first, so the fixed-size buttons
            // at the end always stay visible.
            Column(
                modifier = Modifier.weight( 1f)) {
                Text(
                    text = layer.track.displayTitle,
                    color = colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The artists are joined with " / ". An empty list joins to an empty string, which
                // ifBlank replaces with the fallback label.
                Text(
                    text = layer.track.artists.joinToString(" / ").ifBlank { tr("未知艺人") },
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(6.dp))
            // Each PlayerIcon gets a fixed-size round touch target. Its glyph comes from
            // TabSymbol, chosen by the number passed in.
            PlayerIcon(
                icon = 14,
                label = tr("上一首"),
                onClick = onPrev,
                testTag = "music.mini-prev",
                tint = colorScheme.onSurface,
            )
            // The glyph and the spoken label both switch on isPlaying, so the button always offers
            // the opposite of the current state.
            PlayerIcon(
                icon = if (isPlaying) 16 else 17,
                label = if (isPlaying) tr("暂停") else tr("继续"),
                onClick = onTogglePlay,
                testTag = "music.mini-playpause",
                tint = colorScheme.onSurface,
            )
            PlayerIcon(
                icon = 9,
                label = tr("下一首"),
                onClick = onNext,
                testTag = "music.mini-next",
                tint = colorScheme.onSurface,
            )
            PlayerIcon(
                icon = 9,
                label = tr("进入播放页"),
                onClick = onTap,
                testTag = "music.mini-full",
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

/**
 * The mini bar only ever uses the music toggle, because this path is only reached when the
 * coordinator is in music mode.
 */
private fun toggleMiniPlayerPlayback(audio: AudioCoordinator) {
    audio.toggleMusicPlayback()
}

/**
 * The Box carries the label for both click and content description, so the glyph has no
 * description of its own.
 */
@Composable
private fun PlayerIcon(
    icon: Int,
    label: String,
    testTag: String = "",
    size: Dp = 44.dp,
    iconSize: Dp = 28.dp,
    tint: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) = Box(
    Modifier
        .size(size)
        .clip(CircleShape)
        .clickable(onClickLabel = tr(label), role = Role.Button, onClick = onClick)
        .semantics {
            // tr is applied to the label here, so callers can pass the untranslated text.
            contentDescription = tr(label)
            // The testTag parameter shadows the semantics property, so "this." is needed to set
            // the property. The empty default still sets an empty tag.
            this.testTag = testTag
        },
    contentAlignment = Alignment.Center,
) { TabSymbol(icon, tint, iconSize) }

/**
 * Entry point of the full-screen player. It computes the target and position in seconds from the
 * coordinator, closes itself when no layers remain, tells the assistant when the page changes, and
 * shows the content in a dialog.
 */
@Composable
fun PlayerSurface(
    api: Api,
    audio: AudioCoordinator,
    favorites: PlaybackFavorites,
    assistant: AssistantController,
    close: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val layer = audio.layers.firstOrNull()
    // The target is the first layer's duration for music and the sleep timer's length for a mix. A
    // missing layer gives 0.
    val targetSeconds = if (audio.isMusic) layer?.durationSeconds ?: 0 else audio.timerDurationSeconds
    // For a timed mix, position is elapsed timer time: a 1800-second timer with 1200 seconds left
    // gives 600, clamped so it is never negative. An untimed mix uses the mix's elapsed seconds
    // instead.
    val positionSeconds = if (audio.isMusic) layer?.positionSeconds ?: 0 else if (targetSeconds > 0) (targetSeconds - audio.remainingSeconds).coerceAtLeast(0) else audio.mixElapsedSeconds.toInt()
    // Closes the player once nothing is left to play.
    LaunchedEffect(audio.layers.isEmpty()) { if (audio.layers.isEmpty()) close() }
    // Keyed on Unit, so pageChanged runs once per time the player enters composition, and
    // again when the player leaves.
    DisposableEffect(Unit) { assistant.pageChanged(); onDispose { assistant.pageChanged() } }

    // usePlatformDefaultWidth = false lets the dialog span the full width. decorFitsSystemWindows
    // = false lets it draw under the system bars, which is why PlayerSurfaceBox pads for them
    // itself.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        PlayerSurfaceBox(
            api = api,
            coordinator = audio,
            favorites = favorites,
            onBack = close,
            scheme = scheme,
            positionSeconds = positionSeconds,
            targetSeconds = targetSeconds,
            focusedLayer = layer,
            controller = assistant,
        )
    }
}

/**
 * Lays out the player page with a header, the main content and a floating assistant. It owns the
 * flags for the playlist, timer and mixer sheets and shows each sheet while its flag is true.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun PlayerSurfaceBox(
    focusedLayer: AudioCoordinator.Layer?,
    favorites: PlaybackFavorites,
    coordinator: AudioCoordinator,
    api: Api,
    scheme: ColorScheme,
    positionSeconds: Int,
    targetSeconds: Int,
    controller: AssistantController,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps each sheet's open state across configuration changes such as
    // rotation. The content composables receive these MutableStates and flip them directly.
    val playlistSheetState = rememberSaveable { mutableStateOf(false) }
    val timerSheetState = rememberSaveable { mutableStateOf(false) }
    val mixerSheetState = rememberSaveable { mutableStateOf(false) }
    DialogChrome()
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true }
            .background(scheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Space kept free at the bottom for the player controls; the assistant sits above it.
        val playerControlsReserved = if (maxHeight < 540.dp) 112.dp else 230.dp
        // The Column fills the box. The assistant is drawn after it inside the same box, so it
        // floats over the content.
        Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button calls onBack, which PlayerSurface passes as its close
                    // callback.
                    PlayerIcon(14, "返回", "player.back", onClick = onBack)
                    Spacer(Modifier.weight(1f))
                    // The favorite button only appears when a layer is focused. Its glyph reflects
                    // whether that track's id is in favorites.ids.
                    if (focusedLayer != null) {
                        val favorite = focusedLayer.track.id in favorites.ids
                        PlayerIcon(
                            if (favorite) 15 else 5,
                            "收藏" + focusedLayer.track.displayTitle,
                            "player.favorite",
                        ) { favorites.toggle(focusedLayer.track) }
                    }
                }
                // weight(1f) gives the content all the height left below the 52dp header. The
                // inner BoxWithConstraints exposes that height for sizing the disc.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    PlayerSurfaceContent(coordinator, focusedLayer, scheme, favorites, targetSeconds, positionSeconds, api, timerSheetState, playlistSheetState)
                }
        }
        // The assistant's height is capped at 560dp and never goes below 250dp. For example, at a
        // maxHeight of 800dp the reserve is 230dp, giving min(560, 558) = 558dp. At 500dp the
        // reserve is 112dp, giving 376dp.
        FloatingAssistant(
            api,
            controller,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 18.dp, bottom = playerControlsReserved),
            minOf(560.dp, (maxHeight - playerControlsReserved - 12.dp).coerceAtLeast(250.dp)),
        )
    }
    // skipPartiallyExpanded opens the sheet fully. Dismissing it clears the flag, which removes
    // the sheet from composition on the next pass.
    if (playlistSheetState.value) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { playlistSheetState.value = false },
            sheetState = sheetState,
            containerColor = scheme.surface
        ) {
            // The playlist sheet gets the mixer flag too, so it can open the mixer while it stays
            // open itself. Both sheets can therefore be shown together.
            PlayerSheetContent(scheme, coordinator, api, favorites, playlistSheetState, mixerSheetState)
        }
    }
    if (timerSheetState.value) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { timerSheetState.value = false },
            sheetState = sheetState,
            containerColor = scheme.surface
        ) {
            // The timer sheet closes itself through the same flag after a choice is made.
            SleepTimerSheet(coordinator, timerSheetState, scheme)
        }
    }
    // MixerSheet builds its own ModalBottomSheet. Its clear action calls coordinator.close().
    if (mixerSheetState.value) {
        MixerSheet(coordinator, { mixerSheetState.value = false }, { coordinator.close() })
    }
}

/**
 * Main body of the player: a spinning record with the cover, the title and layer summary, any
 * error messages, a progress line with times, and the timer, play and playlist buttons. All of it
 * is spaced by weighted spacers.
 */
@Composable private fun BoxWithConstraintsScope.PlayerSurfaceContent(coordinator: AudioCoordinator, layer: AudioCoordinator.Layer?, scheme: ColorScheme, favorites: PlaybackFavorites, duration: Int, position: Int, api: Api, timerOpen: MutableState<Boolean>, playlistOpen: MutableState<Boolean>) {
    // The disc takes the smaller of 88% of the width and 49% of the height. For example, at 360 by
    // 600 dp it is min(316.8, 294) = 294dp.
    val discSize = minOf(maxWidth * 0.88f, maxHeight * 0.49f)
    // The target angle grows by 15 degrees per elapsed second. The 250ms tween smooths each jump,
    // so the disc turns steadily rather than ticking.
    val rotation = animateFloatAsState(coordinator.mixElapsedSeconds * 15f, tween(250), label = "record-rotation")
    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp), verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.weight(1f))
        // requiredSize keeps the disc at discSize even if the column's constraints are tighter.
        // The sweep gradient paints its dark, banded face.
        Box(Modifier.align(Alignment.CenterHorizontally).requiredSize(discSize).graphicsLayer { rotationLayer(rotation) }.background(Brush.sweepGradient(listOf(Color(0xFF040404), Color(0xFF292929), Color.Black, Color(0xFF0D0D0D), Color.Black, Color(0xFF212121), Color(0xFF040404))), CircleShape), contentAlignment = Alignment.Center) {
            // The grooves and rings are drawn inside the rotating box, so they turn with it. The
            // cover is added on top, clipped to a circle covering 54% of the disc.
            Canvas(Modifier.fillMaxSize(), onDraw = { drawRecordGroove(); drawDecorativeRings() })
            layer?.let { NativeCover(api, it.track, Modifier.fillMaxSize(0.54f).clip(CircleShape)) }
        }
        Spacer(Modifier.weight(1f))
        // With no layer, a fallback label replaces the title.
        Text(layer?.let(::trackTitle) ?: tr("暂无播放声音"), color = scheme.onSurface, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("player.title"))
        // Every layer contributes its kind label, and the labels are joined with " | ". An empty
        // list gives an empty line.
        Text(coordinator.layers.joinToString(" | ") { layerLabel(it) }, color = scheme.onSurfaceVariant, fontSize = 15.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 10.dp).testTag("player.composition"))
        // Coordinator and favorites messages appear only when not blank.
        if (coordinator.failure.isNotBlank()) Text(tr(coordinator.failure), color = Color(0xFFFF9F0A), fontSize = 12.sp)
        if (favorites.message.isNotBlank()) Text(tr(favorites.message), color = Color(0xFFFF9F0A), fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        // Same fraction rule as the mini bar: 0 when the duration is unknown, otherwise capped to
        // 0..1.
        val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        Canvas(Modifier.fillMaxWidth().height(8.dp), onDraw = { drawProgressMarker(scheme, duration, progress) })
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(tr(playerTime(position)), color = scheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.testTag("player.elapsed"))
            // The right label shows the duration when it is known. An unknown duration shows
            // "--:--" for music and a loop label for a mix.
            Text(tr(if (duration > 0) playerTime(duration) else if (coordinator.isMusic) "--:--" else "循环播放"), color = scheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.testTag("player.duration"))
        }
        Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The label switches to the finished text only when a timer was set and its remaining
            // time has reached 0.
            Column(Modifier.size(68.dp).clickable { openTimerSheet(timerOpen) }.testTag("player.timer").semantics { timerSemantics(this) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { TabSymbol(10, scheme.onSurface, 24.dp); Text(tr(if (coordinator.timerDurationSeconds > 0 && coordinator.remainingSeconds == 0) "定时结束" else "睡眠定时"), color = scheme.onSurface, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp)) }
            // Music shows the play symbol while its layer is paused or finished
            val pausedState = coordinator.masterPaused || (coordinator.isMusic && (layer?.paused == true || layer?.completed == true))
            // The toggle is disabled while coordinator.conversation is true. toggleSemantics
            // mirrors this by marking the node disabled.
            Box(Modifier.size(68.dp).background(Color(0xFF0088FE), CircleShape).clickable(enabled = !coordinator.conversation) { togglePlayback(coordinator) }.testTag("player.toggle").semantics { toggleSemantics(pausedState, coordinator, this) }, contentAlignment = Alignment.Center) { TabSymbol(if (pausedState) 17 else 16, scheme.onPrimary, 28.dp) }
            // Opening the playlist only sets the flag. PlayerSurfaceBox shows the sheet.
            Column(Modifier.size(68.dp).clickable { openPlaylist(playlistOpen) }.testTag("player.playlist").semantics { playlistSemantics(this) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { TabSymbol(11, scheme.onSurface, 24.dp); Text(tr("看歌单"), color = scheme.onSurface, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp)) }
        }
    }
}

private fun DrawScope.drawRecordGroove() {
    val center = Offset(size.width / 2f, size.height / 2f)
    // Every radius below divides the full diameter; at 300px the fill is about
    // 141.5px and the grooves about 87px and 52px.
    val diameter = minOf(size.width, size.height)
    // The gradient's four stops are evenly spaced: clear for the inner two thirds, then darkening
    // to the edge. The circle's radius is about 94% of the gradient's radius, so the outermost
    // stop is not fully reached.
    drawCircle(Brush.radialGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.22f), Color(0xFF101012)), center, diameter / 2f), diameter / 2.12f, center)
    drawCircle(Color(0xFF2A2A2D), diameter / 3.45f, center, style = Stroke(width = 2f))
    drawCircle(Color(0xFF1B1B1E), diameter / 5.75f, center, style = Stroke(width = 2f))
}

/**
 * The State is read inside the graphicsLayer block, not during composition, so each animation
 * frame only updates the layer and does not recompose the disc.
 */
private fun GraphicsLayerScope.rotationLayer(value: State<Float>) {
    rotationZ = readFloatState(value)
}

/** Reads the current value of an animated float state. */
private fun readFloatState(state: State<Float>): Float {
    return state.value
}

/**
 * Draws five faint rings, 8dp apart, starting 12dp inside the edge. At density 1 with a 300px
 * disc, their radii are 138, 130, 122, 114 and 106px.
 */
private fun DrawScope.drawDecorativeRings() {
    repeat(5) { index ->
        val radius = minOf(size.width, size.height) / 2f - (12.dp + index * 8.dp).toPx()
        drawCircle(
            color = Color.White.copy(alpha = 0.018f),
            radius = radius,
            style = Stroke(width = 1.dp.toPx())
        )
    }
}
private fun trackTitle(layer: AudioCoordinator.Layer): String = layer.track.displayTitle

/**
 * The faint track is always drawn; the fill only when the duration is known, while the
 * knob always follows progress.
 */
private fun DrawScope.drawProgressMarker(
    colorScheme: ColorScheme,
    duration: Int,
    progress: Float
) {
    // The line runs through the vertical middle of the canvas.
    val centerY = size.height / 2f
    drawLine(
        color = colorScheme.onSurface.copy(alpha = 0.25f),
        start = Offset(0f, centerY),
        end = Offset(size.width, centerY),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round
    )
    // The fill is drawn only for a known duration. Without one, progress is already 0.
    if (duration > 0) {
        drawLine(
            color = colorScheme.onSurface.copy(alpha = 0.8f),
            start = Offset(0f, centerY),
            end = Offset((size.width * progress), centerY),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
    // The knob's center is inset by its 4dp radius so it never pokes past either end. At density
    // 1, on a 300px line at progress 0.5, it sits at 4 + 292 × 0.5 = 150px.
    drawCircle(
        color = colorScheme.onSurface.copy(alpha = 0.85f),
        radius = 4.dp.toPx(),
        center = Offset(4.dp.toPx() + ((size.width - 8.dp.toPx()) * progress), centerY)
    )
}

/**
 * Music and sleep sounds are told apart by the track's kind.
 */
private fun layerLabel(layer: AudioCoordinator.Layer): String {
    // Because this when is used as a value, it must cover every PlaybackKind. A new kind won't
    // compile until it gets a label here.
    val base = when (layer.track.kind) {
        PlaybackKind.MUSIC -> "音乐"
        PlaybackKind.SLEEP -> "睡眠"
    }
    // The completed suffix is joined before tr, so tr receives the combined string as one key.
    return tr(base + if (layer.completed) "已完成" else "")
}

private fun openTimerSheet(open: MutableState<Boolean>) { open.value = true }
private fun timerSemantics(properties: SemanticsPropertyReceiver) { with(properties) { contentDescription = tr("睡眠定时"); role = Role.Button } }
private fun togglePlayback(coordinator: AudioCoordinator) {
    // Music and mix use separate coordinator toggles. The music one acts on the track, and the mix
    // one on the whole mix.
    if (coordinator.isMusic) coordinator.toggleMusicPlayback() else coordinator.toggle()
}
private fun toggleSemantics(paused: Boolean, coordinator: AudioCoordinator, properties: SemanticsPropertyReceiver) { with(properties) {
    // The description names the action a tap would take, while the state description names the
    // current state. The two are always opposite.
    contentDescription = if (paused) tr("播放") else tr("暂停")
    stateDescription = if (paused) tr("暂停") else tr("播放")
    role = Role.Button
    // This mirrors clickable(enabled = !conversation) on the button, so accessibility services
    // also see it as disabled.
    if (coordinator.conversation) disabled()
} }
private fun openPlaylist(open: MutableState<Boolean>) { open.value = true }
private fun playlistSemantics(properties: SemanticsPropertyReceiver) { with(properties) { contentDescription = tr("看歌单"); role = Role.Button } }

/**
 * Playlist sheet body: a header with a close button, a count of playing layers, a scrolling list
 * with a card for each layer, and a button that opens the mixer settings.
 */
@Composable
fun ColumnScope.PlayerSheetContent(scheme: ColorScheme, coordinator: AudioCoordinator, api: Api, favorites: PlaybackFavorites, showPlaylist: MutableState<Boolean>, showPlayerSettings: MutableState<Boolean>) {
    DialogChrome()
    // Sheet height follows the screen height, clamped to 300..640 dp.
    Column(modifier = Modifier.fillMaxWidth().semantics { testTags() }.height((LocalConfiguration.current.screenHeightDp.dp * 0.55f).coerceIn(300.dp, 640.dp)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.TopStart) {
            Text(tr("\u6B4C\u5355"), modifier = Modifier.align(Alignment.Center), color = scheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Closing clears showPlaylist, which removes the sheet in PlayerSurfaceBox.
            Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp)) { PlayerIcon(12, "\u5173\u95ED\u6B4C\u5355", "playlist.close") { showPlaylist.value = false } }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(tr("\u5F53\u524D\u64AD\u653E"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(tr("${coordinator.layers.size} \u4E2A\u58F0\u97F3"), color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp), color = scheme.onSurface.copy(alpha = 0.15f))
        // weight(1f) gives the list the height between the header and the settings button. Only
        // the list scrolls.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp)) { addLayerItems(coordinator, api, favorites) }
        // This sets the mixer flag and leaves the playlist open underneath.
        TextButton(onClick = { showPlayerSettings.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("playlist.settings")) { VolumeSettingsLabel(scheme) }
    }
}

// One list item per playing layer, keyed by the layer's track id.
private fun LazyListScope.addLayerItems(coordinator: AudioCoordinator, api: Api, favorites: PlaybackFavorites) {
    // An empty mix shows a single placeholder item. The items call that follows adds nothing for
    // an empty list.
    if (coordinator.layers.isEmpty()) item { Text("\u6CA1\u6709\u6B63\u5728\u64AD\u653E\u7684\u58F0\u97F3", modifier = Modifier.padding(24.dp)) }
    // LazyColumn throws if two items share a key, so this relies on each track id appearing only
    // once among the layers.
    items(coordinator.layers, key = { it.track.id }) { layer ->
        LayerCard(layer, api, favorites, coordinator)
    }
}

/**
 * One layer of the mix: its name and state, then its own controls. Its volume is scaled by the
 * master volume in the player settings.
 */
@Composable
private fun LayerCard(layer: AudioCoordinator.Layer, api: Api, favorites: PlaybackFavorites, coordinator: AudioCoordinator) {
    // One card for one layer. Every control in it acts by track id, so it only changes this layer.
    val id = layer.track.id
    val isFavorite = id in favorites.ids
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NativeCover(api, layer.track, Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)))
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Text(layer.track.displayTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is the kind label plus a loop suffix and a paused suffix, each
                // added only when its flag is set.
                Text(layerLabel(layer) + (if (layer.looping) tr(" · 循环播放") else "") + (if (layer.paused) tr(" · 单轨暂停") else ""), fontSize = 12.sp)
            }
            PlayerIcon(if (isFavorite) 15 else 5, if (isFavorite) "\u53D6\u6D88\u6536\u85CF" else "\u6536\u85CF", if (isFavorite) "playlist.unfavorite" else "playlist.favorite") { favorites.toggle(layer.track) }
            // This is the per-layer pause, separate from the master toggle on the player page.
            PlayerIcon(if (layer.paused) 17 else 16, if (layer.paused) "继续此声音" else "暂停此声音", "layer.pause.$id") { coordinator.toggleLayer(id) }
            // The loop button always shows the same glyph and label. The loop state only appears
            // in the subtitle.
            PlayerIcon(25, "循环此声音", "layer.loop.$id") { coordinator.toggleLoop(id) }
            // Removes by track id, so only this layer goes and the rest of the mix plays on.
            PlayerIcon(12, "移除${layer.track.displayTitle}", "playlist.remove") { coordinator.remove(id) }
        }
        // The slider shows layer.volume and sends each drag value to coordinator.volume. It moves
        // only as far as the coordinator's reported value follows on recomposition.
        Slider(layer.volume, { coordinator.volume(id, it) }, Modifier.testTag("layer.volume.$id").semantics { contentDescription = tr("${layer.track.displayTitle}音量") })
    }
}

// Exposes test tags as Android resource ids so UI automation can find them.
@OptIn(ExperimentalComposeUiApi::class)
private fun SemanticsPropertyReceiver.testTags() {
    testTagsAsResourceId = true
}

// Clears a visibility flag, e.g. when a sheet or dialog is dismissed.
private fun hide(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun RowScope.VolumeSettingsLabel(scheme: ColorScheme) {
    Text(tr("音量与播放设置"), color = scheme.onSurface, fontSize = 13.sp)
}

// Sleep timer sheet: a title row, a grid of minute presets, an "off" button and a 10-second test.
@Composable
private fun ColumnScope.SleepTimerSheet(coordinator: AudioCoordinator, state: MutableState<Boolean>, scheme: ColorScheme) {
    // Sleep timer sheet: a title with a done button, six minute presets, an off button and a
    // ten-second test. Every choice closes the sheet.
    DialogChrome()
    // Test tags are exposed as resource ids so the timer buttons can be found by UI automation.
    Column(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) { testTags() }.height(340.dp).padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(tr("睡眠定时"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The done button only closes the sheet and leaves the timer as it was.
            TextButton(onClick = { hide(state) }, content = ComposableSingletonsPlayerSurface.doneText)
        }
        // chunked(3) gives two rows, 15/30/45 and 60/90/120. weight(1f) makes the three buttons in
        // a row equal in width.
        listOf(15, 30, 45, 60, 90, 120).chunked(3).forEach { row ->
            Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each preset passes its minutes to coordinator.timer, then closes the sheet.
                row.forEach { minutes ->
                    TextButton(
                        onClick = {
                            coordinator.timer(minutes)
                            hide(state)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .background(color = scheme.onSurface.copy(alpha = 0.08f), shape = RoundedCornerShape(12.dp))
                            .testTag("player.timer.$minutes"),
                    ) {
                        Text(tr("$minutes 分钟"), color = scheme.onSurface)
                    }
                }
            }
        }
        // This passes 0 minutes to the same timer call the presets use, then closes the sheet.
        TextButton(
            onClick = {
                coordinator.timer(0)
                hide(state)
            },
            modifier = Modifier.testTag("player.timer.off"),
            content = ComposableSingletonsPlayerSurface.timerOffText,
        )
        // The test button uses timerSeconds, so its 10 is counted in seconds, not minutes.
        TextButton(onClick = { startTenSecondTimer(coordinator, state) }, modifier = Modifier.testTag("player.timer.test"), content = ComposableSingletonsPlayerSurface.tenSecondTestText)
    }
}

private fun startTenSecondTimer(coordinator: AudioCoordinator, state: MutableState<Boolean>) {
    coordinator.timerSeconds(10)
    hide(state)
}

/**
 * Player settings: the master volume over all layers, the fade before the sleep timer stops
 * playback, and the output the system routes the mix to (AudioCoordinator.output), which can be
 * read again and copied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MixerSheet(coordinator: AudioCoordinator, dismiss: () -> Unit, clear: () -> Unit) {
    // The context is captured during composition so the copy button's click can reach the
    // clipboard service later.
    val context = LocalContext.current
    // A new sheet state is remembered each time the mixer enters composition, so it always opens
    // fully expanded.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("音量与播放设置"), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                TextButton(dismiss, content = ComposableSingletonsProductUi.doneText)
            }
            Text(tr("播放音量"), fontSize = 13.sp)
            // The master volume slider reads coordinator.masterVolume and sends every change to
            // masterVolume(it).
            Slider(coordinator.masterVolume, { coordinator.masterVolume(it) }, Modifier.testTag("settings.volume").semantics { contentDescription = tr("播放音量") })
            Text(tr("结束前渐弱"), fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Three fade presets: 0, 15 and 30 seconds. A chip is selected only when
                // fadeSeconds equals its value exactly, so any other value leaves none selected.
                listOf(0, 15, 30).forEach { seconds ->
                    FilterChip(coordinator.fadeSeconds == seconds, { coordinator.fade(seconds) }, { Text(tr(if (seconds == 0) "不渐弱" else "$seconds 秒")) }, Modifier.testTag("settings.fade.$seconds"))
                }
            }
            Text(tr("当前播放设备"), fontSize = 13.sp)
            // output is read once per composition. When it is null, only a hint is shown, and the
            // copy button does nothing.
            val output = coordinator.output
            if (output == null) Text(tr("暂未读取到音频输出，请播放一段声音后刷新。"), fontSize = 12.sp)
            else {
                Text(tr(output.name), Modifier.testTag("settings.output"))
                Text(tr("类型：${tr(output.type)}"), fontSize = 12.sp)
                Text(tr("MAC 候选（待核验）：${tr(output.candidate)}"), fontSize = 12.sp)
                // An output that is not yet confirmed gets an extra note, shown under the output's
                // details.
                if (!output.confirmed) Text(tr("尚未播放；开始播放后确认实际输出。"), fontSize = 12.sp)
            }
            Row {
                // The refresh only asks the coordinator to read the output again. The sheet shows
                // the new value once coordinator.output changes.
                TextButton({ coordinator.refreshOutput() }, content = ComposableSingletonsProductUi.refreshText)
                // Copies the name, type, uid and candidate as one plain-text clip, one per line.
                // If no clipboard service is returned, the safe call skips the copy.
                TextButton({ output?.let { context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(tr("设备信息"), listOf(it.name, it.type, it.uid, it.candidate).joinToString("\n"))) } }, content = ComposableSingletonsProductUi.copyDeviceInfoText)
            }
            // Clearing runs the callback supplied by PlayerSurfaceBox, which calls
            // coordinator.close(). The sheet stays open until it is dismissed.
            TextButton(clear, content = ComposableSingletonsProductUi.clearPlaybackText)
        }
    }
}
