package com.pellato.supersound.nativeapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Color is read during composition, so the symbol follows the active MaterialTheme.
 */
internal val accountTabSymbol: @Composable () -> Unit =
    @Composable {
        TabSymbol(14, MaterialTheme.colorScheme.onSurface, 20.dp)
    }
