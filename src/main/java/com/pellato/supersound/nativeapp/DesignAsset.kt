package com.pellato.supersound.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One of the app's own images, bundled as assets/DesignAssets/<name>.png. A tint, when given,
 * recolours the whole image, so one file serves light and dark surfaces.
 */
@Composable
fun DesignAsset(name: String, modifier: Modifier = Modifier, contentDescription: String?, tint: Color = Color.Unspecified) {
    val context = LocalContext.current
    val bitmap = remember(name) { context.assets.open("DesignAssets/$name.png").use(BitmapFactory::decodeStream).asImageBitmap() }
    Image(bitmap, contentDescription, modifier, contentScale = ContentScale.Fit, colorFilter = if (tint == Color.Unspecified) null else ColorFilter.tint(tint))
}

/**
 * A drawable of the Android framework (android.R.drawable) drawn as a tinted icon.
 */
@Composable
fun SystemSymbol(id: Int, color: Color, size: Dp = 24.dp) {
    Icon(painterResource(id), null, Modifier.size(size), tint = color)
}
