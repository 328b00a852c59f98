@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:backing-property-naming")

package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Each label lambda lives once in this object, so every caller shares one instance; all text goes
 * through tr first.
 */
internal object ComposableSingletonsNativeAccountScreens {
    val lambda1640566402: @Composable RowScope.() -> Unit = {
        Text(tr("退出登录"), color = Color.Red, fontSize = 14.sp)
    }
    val lambda1028676550: @Composable RowScope.() -> Unit = {
        Text(tr("注销"), color = Color.Red)
    }
    val lambda696165688: @Composable RowScope.() -> Unit = {
        Text(tr("取消"))
    }
    /**
     * Has no RowScope receiver, so it fits a plain content slot rather than a row.
     */
    val lambda2036139213: @Composable () -> Unit = {
        Text(tr("提示"))
    }
}
