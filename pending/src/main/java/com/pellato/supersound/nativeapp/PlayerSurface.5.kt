package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PlayerSurface(
    focusedLayer: AudioCoordinator.Layer?,
    favorites: PlaybackFavorites,
    coordinator: AudioCoordinator,
    api: Api,
    controller: AssistantController,
    scheme: ColorScheme,
    index: Int,
    count: Int,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps open sheets open across configuration changes.
    val playlistSheetState = rememberSaveable { mutableStateOf(false) }
    val equalizerSheetState = rememberSaveable { mutableStateOf(false) }
    val mixerSheetState = rememberSaveable { mutableStateOf(false) }
    DialogChrome()
    // testTagsAsResourceId exposes the test tags below, such as "player.back", as resource ids so
    // UI automation can find them.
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
        Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlayerIcon(14, "返回", "player.back", onClick = onBack)
                    Spacer(Modifier.weight(1f))
                    // The favorite button appears only while a layer is focused.
                    if (focusedLayer != null) {
                        // Favorite state is matched by track id. Icon 15 is the favorited form,
                        // icon 5 the plain one.
                        val favorite = focusedLayer.track.id in favorites.ids
                        PlayerIcon(
                            if (favorite) 15 else 5,
                            "收藏" + focusedLayer.track.displayTitle,
                            "player.favorite",
                        ) { favorites.toggle(focusedLayer.track) }
                    }
                }
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Width is 58% of the box width. Height is the box height less 6dp, but never
                    // under 260dp: a 400dp box gives 394dp, and a 200dp box still gives 260dp.
                    val artworkArea = DpSize(maxWidth * 0.58f, (maxHeight - 6.dp).coerceAtLeast(260.dp))
                    Row(
                        Modifier.fillMaxSize().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // A 1.2 to 1 weight split gives the artwork column about 55% of the row
                        // width.
                        Column(
                            Modifier.weight(1.2f).padding(horizontal = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            ArtworkStage(
                                coordinator = coordinator,
                                focusedLayer = focusedLayer,
                                area = artworkArea,
                                modifier = Modifier.height(artworkArea.height),
                            )
                        }
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            PlayerControlDeck(
                                coordinator = coordinator,
                                api = api,
                                focusedLayer = focusedLayer,
                                favorites = favorites,
                                scheme = scheme,
                                index = index,
                                count = count,
                                onPlaylist = { playlistSheetState.value = true },
                                onEqualizer = { equalizerSheetState.value = true },
                            )
                        }
                    }
                }
        }
        // Declared after the Column, so it draws above the player. Its height is capped at 560dp,
        // or the room left above the reserved controls less 12dp, whichever is smaller, and is
        // never under 250dp. A 700dp box reserves 230dp, giving 458dp; a 500dp box reserves 112dp,
        // giving 376dp.
        FloatingAssistant(
            api,
            controller,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 18.dp, bottom = playerControlsReserved),
            minOf(560.dp, (maxHeight - playerControlsReserved - 12.dp).coerceAtLeast(250.dp)),
        )
    }
    if (playlistSheetState.value) {
        // This state is remembered inside the if, so every opening starts fresh and goes straight
        // to full height.
        val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { playlistSheetState.value = false },
            sheetState = sheetState,
            containerColor = scheme.surface
        ) {
            // The playlist sheet gets its own flag and the mixer flag, so it can close itself and
            // open the mixer.
            PlayerSheetContent(scheme, coordinator, api, favorites, playlistSheetState, mixerSheetState)
        }
    }
    if (equalizerSheetState.value) {
        val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { equalizerSheetState.value = false },
            sheetState = sheetState,
            containerColor = scheme.surface
        ) {
            EqualizerSheetContent(coordinator, equalizerSheetState, scheme)
        }
    }
    if (mixerSheetState.value) {
        MixerSheet(coordinator, { mixerSheetState.value = false }, { clearMixerSelection(coordinator) })
    }
}

/**
 * The Box carries the label for both click and content description, so the inner Icon has no
 * description of its own.
 */
@Composable
private fun PlayerIcon(
    icon: Int,
    label: String,
    testTag: String,
    size: Dp = 44.dp,
    iconSize: Dp = 28.dp,
    onClick: () -> Unit,
) = Box(
    Modifier
        .size(size)
        .clip(CircleShape)
        .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
        .semantics {
            contentDescription = label
            // this. is needed because the testTag parameter shadows the semantics property.
            this.testTag = testTag
        },
    contentAlignment = Alignment.Center,
) { Icon(icon, contentDescription = null, Modifier.size(iconSize)) }
