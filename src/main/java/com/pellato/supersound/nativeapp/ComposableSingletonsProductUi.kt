package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shared slot contents held once in this object, so every use passes the same lambda instance
 * rather than building a new one.
 */
internal object ComposableSingletonsProductUi {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = tr("设置定时"), fontSize = 14.sp)
    }
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("清空当前播放"),
            color = MaterialTheme.colorScheme.error,
            fontSize = 14.sp
        )
    }
    /**
     * Empty slot content that renders nothing.
     */
    val `lambda-3`: @Composable () -> Unit = {
    }
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(text = tr("完成"), fontSize = 14.sp)
    }
    val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(text = tr("刷新"))
    }
    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(text = tr("复制设备信息"))
    }
}
