/*
 * Supplies one shared, empty ColumnScope composable for column content slots that should render
 * nothing.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPermissionsPanel {
    val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}
}
