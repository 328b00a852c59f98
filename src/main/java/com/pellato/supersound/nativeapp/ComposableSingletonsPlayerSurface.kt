@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:backing-property-naming")

package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shared row labels; every caller reuses the same lambda instance.
 */
internal object ComposableSingletonsPlayerSurface {
    val lambda1345916324: @Composable RowScope.() -> Unit = {
        Text(tr("完成"))
    }
    val lambda274953672: @Composable RowScope.() -> Unit = {
        Text(tr("关闭定时"))
    }
    /**
     * Fixed at 12sp, unlike the other two labels here, which keep the default size.
     */
    val lambda1536180557: @Composable RowScope.() -> Unit = {
        Text(tr("10 秒测试"), fontSize = 12.sp)
    }
}
