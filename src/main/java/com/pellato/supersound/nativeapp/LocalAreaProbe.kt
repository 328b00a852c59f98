package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Literal English text, not passed through tr like the other labels.
 */
internal val useCurrentLocationLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Use current location")
    }

internal val searchThisAreaLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Search this area")
    }
