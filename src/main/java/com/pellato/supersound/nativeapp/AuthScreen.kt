package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val authTabSymbol: @Composable () -> Unit =
    @Composable {
        TabSymbol(14, MaterialTheme.colorScheme.onSurface, 20.dp)
    }

/**
 * Same arguments as authTabSymbol, so both render identically until one changes.
 */
internal val authTabSymbolAlt: @Composable () -> Unit =
    @Composable {
        TabSymbol(14, MaterialTheme.colorScheme.onSurface, 20.dp)
    }

/**
 * The RowScope receiver lets this fill a Row-based slot such as Button content.
 */
internal val forgotPasswordLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(tr("忘记密码"), fontSize = 12.sp)
    }
