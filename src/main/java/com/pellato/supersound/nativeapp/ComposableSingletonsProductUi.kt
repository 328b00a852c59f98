/*
 * Holds reusable composable lambdas for button labels and one empty slot. They are built once as
 * object fields, so callers can pass the same instances each time instead of creating new lambdas
 * on every recomposition.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsProductUi {
    val setTimerText: @Composable RowScope.() -> Unit = {
        Text(text = tr("设置定时"), fontSize = 14.sp)
    }
    /**
     * This label uses the theme's error color, which sets clearing playback apart from the other
     * actions.
     */
    val clearPlaybackText: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("清空当前播放"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp
        )
    }
    /**
     * This renders nothing, for slots that require content but should stay empty.
     */
    val emptyContent: @Composable () -> Unit = {
    }
    val doneText: @Composable RowScope.() -> Unit = {
        Text(text = tr("完成"), fontSize = 14.sp)
    }
    val refreshText: @Composable RowScope.() -> Unit = {
        Text(text = tr("刷新"))
    }
    val copyDeviceInfoText: @Composable RowScope.() -> Unit = {
        Text(text = tr("复制设备信息"))
    }
}
