/*
 * Draws a full-screen launch screen: a two-color gradient with the brand_wave asset and a title
 * centered above it, all colors picked by dark. BrandedLaunchGate composes its content directly.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BrandedLaunch(dark: Boolean) {
    val background = if (dark) listOf(Color(0xFF191C1C), Color(0xFF10151A)) else listOf(Color(0xFFF7FFFF), Color(0xFFC5EDFC))
    // BoxWithConstraints supplies maxHeight for the lift below, and the testTag lets UI tests find
    // this screen.
    BoxWithConstraints(Modifier.fillMaxSize().background(Brush.linearGradient(background)).testTag("launch.brand")) {
        // Centered, then raised by 8% of the available height, so an 800dp screen lifts the logo
        // and title 64dp above center, with 28dp between them.
        Column(Modifier.fillMaxWidth().align(Alignment.Center).offset(y = -maxHeight * 0.08f), verticalArrangement = Arrangement.spacedBy(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            DesignAsset("brand_wave", Modifier.size(80.dp), "SuperSound Logo")
            Text("SuperSound", color = if (dark) Color(0xFFF2F2F2) else Color(0xFF1A1A1A), fontSize = 23.sp, letterSpacing = 1.2.sp)
        }
    }
}

/**
 * Emits content with no wrapper, so callers get the content's own layout.
 */
@Composable
fun BrandedLaunchGate(dark: Boolean, flag: Boolean = false, content: @Composable () -> Unit) {
    content()
}
