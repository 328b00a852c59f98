@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:backing-property-naming")

package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPermissionsPanel {
    /**
     * Empty content for column-scoped slots that must be filled but show nothing.
     */
    val lambda1349934707: @Composable ColumnScope.() -> Unit = {}
}
