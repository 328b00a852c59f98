/*
 * Holds one reusable RowScope label composable that renders a tr-processed string in default
 * styling.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPreviewUpdate {
    val updateLaterText: @Composable RowScope.() -> Unit = {
        Text(tr("稍后更新"))
    }
}
