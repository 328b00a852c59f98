package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A fixed red rather than a theme color, so it ignores light or dark scheme.
 */
internal val removeLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text("×", color = Color.Red)
    }
