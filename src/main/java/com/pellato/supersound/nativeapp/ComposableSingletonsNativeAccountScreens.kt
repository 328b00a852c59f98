/*
 * Holds fixed composable lambdas for account-screen labels and a notice title. Each one renders a
 * single string passed through tr. The RowScope receivers let the first three fill Row-scoped
 * content slots.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsNativeAccountScreens {
    /**
     * Red like deleteAccountText below, but only this label fixes its size, at 14sp.
     */
    val logoutText: @Composable RowScope.() -> Unit = {
        Text(tr("退出登录"), color = Color.Red, fontSize = 14.sp)
    }
    val deleteAccountText: @Composable RowScope.() -> Unit = {
        Text(tr("注销"), color = Color.Red)
    }
    val cancelText: @Composable RowScope.() -> Unit = {
        Text(tr("取消"))
    }
    val noticeTitle: @Composable () -> Unit = {
        Text(tr("提示"))
    }
}
