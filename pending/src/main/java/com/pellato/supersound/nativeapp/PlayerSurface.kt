package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

@Composable
fun MiniPlayerBar(api: Api, audio: AudioCoordinator, open: () -> Unit) {
    if (audio.isMusic()) {
        // In music mode with no layers the bar renders nothing.
        audio.layers.firstOrNull()?.let { layer ->
            MusicMiniPlayerBar(api, audio, layer, open)
        }
        return
    }
    // Dark backgrounds (luminance below 0.5) get a fixed dark fill instead of the theme surface.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        RoundedCornerShape(38.dp),
        if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFF211F29) else MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
    ) { miniPlayerBarContent(open, audio, api) }
}

fun playerTime(seconds: Int): String {
    // Negative input shows as "00:00:00".
    val s = seconds.coerceAtLeast(0)
    // Hours are not wrapped, so 3725 gives "01:02:05" and 90000 gives "25:00:00".
    return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
}
