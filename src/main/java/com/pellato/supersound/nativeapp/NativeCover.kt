package com.pellato.supersound.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

/**
 * A track's cover: the bundled localCover under assets/SleepAssets, else the remote cover through
 * the media cache on Api's media pool. A plain surface shows while it loads, or when it fails.
 */
@Composable
internal fun NativeCover(api: Api, track: Track, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var image by remember(track.id, track.localCover, track.cover) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(track.id, track.localCover, track.cover) {
        if (track.localCover.isNotBlank()) {
            image = runCatching { context.assets.open("SleepAssets/${track.localCover}").use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
        } else if (track.cover.isNotBlank()) {
            api.media({ api.cache.image(api, track.cover) }, { bytes -> image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }, {})
        }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        image?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}
