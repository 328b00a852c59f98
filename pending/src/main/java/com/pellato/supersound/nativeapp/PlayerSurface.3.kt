package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact music bar: cover, title, elapsed/duration texts, the toggle button and a progress line below.
@Composable
fun MusicMiniPlayerBar(
    api: Api,
    layer: AudioCoordinator.Layer,
    coordinator: AudioCoordinator,
    conversation: Boolean,
    onOpen: () -> Unit,
    progress: Float,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth().height(54.dp).background(scheme.surface).border(1.dp, scheme.onSurface.copy(alpha = 0.1f))) {
        Column {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this clickable area all the width the 48dp toggle leaves, so
                // tapping the toggle never opens the mix.
                Row(
                    Modifier.weight(1f).clickable(onClick = onOpen).testTag("mix.open").semantics { contentDescription = "Open music mix" },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NativeCover(api, layer.track, Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)))
                    // weight(1f) lets the texts take the width left after the 42dp cover and the
                    // 12dp spacing.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // softWrap = false and maxLines = 1 keep a long title on one overflowing
                        // line, which the endless marquee then scrolls.
                        Text(
                            layer.track.displayTitle,
                            modifier = Modifier
                                .fillMaxWidth()
                                .basicMarquee(iterations = Int.MAX_VALUE)
                                .testTag("playback.title"),
                            color = scheme.onSurface,
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // removePrefix strips a leading zero field only, so "00:03:25" shows
                            // as "03:25". A non-zero leading field stays.
                            Text(
                                playerTime(layer.positionSeconds).removePrefix("00:"),
                                modifier = Modifier.testTag("playback.elapsed"),
                                color = scheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                            Text("/", color = scheme.onSurfaceVariant, fontSize = 11.sp)
                            // A duration of zero or less is treated as unknown and shown as
                            // "--:--".
                            Text(
                                if (layer.durationSeconds > 0) playerTime(layer.durationSeconds).removePrefix("00:") else "--:--",
                                modifier = Modifier.testTag("playback.duration"),
                                color = scheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                // The click flips coordinator.conversation, but the button is enabled only while
                // coordinator.conversation is false. From this bar it can therefore only switch
                // conversation on, never off.
                IconButton(
                    onClick = { coordinator.setConversation(!coordinator.conversation) },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("music.mini.toggle")
                        .semantics { contentDescription = if (conversation) "Music on" else "Speak" },
                    enabled = !coordinator.conversation,
                ) {
                    // Icon, tint and the content description follow the conversation parameter,
                    // not coordinator.conversation, so the caller must keep the two in step.
                    Icon(
                        if (conversation) NativeIcon.PlayerPlay else NativeIcon.PlayerPause,
                        null,
                        tint = if (conversation) scheme.onPrimary else scheme.onSurface,
                    )
                }
            }
            // The progress lambda is read when the indicator draws; progress is a fraction from 0f
            // to 1f.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .testTag("music.mini.progress")
                    .semantics { contentDescription = "Music miniplayer position" },
                color = scheme.primary,
                trackColor = scheme.onSurface.copy(alpha = 0.1f),
            )
        }
    }
}
