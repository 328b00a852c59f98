/*
 * Keeps three RowScope label composables for player controls, each rendering a tr-processed
 * string. As object properties, they are created once and reused.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsPlayerSurface {
    val doneText: @Composable RowScope.() -> Unit = {
        Text(tr("完成"))
    }
    val timerOffText: @Composable RowScope.() -> Unit = {
        Text(tr("关闭定时"))
    }
    /**
     * This is the only label here that sets an explicit font size, 12sp.
     */
    val tenSecondTestText: @Composable RowScope.() -> Unit = {
        Text(tr("10 秒测试"), fontSize = 12.sp)
    }
}
