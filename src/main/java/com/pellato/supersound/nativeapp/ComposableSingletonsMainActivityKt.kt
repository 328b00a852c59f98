/*
 * Holds composable lambdas in one object, so each is built once when the object initializes and
 * every use shares that instance. Each label passes a fixed string through tr before showing it in
 * a Text.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivityKt {
    /**
     * Renders whatever HomeControlFeedbackPreview renders.
     */
    internal val previewHomeControlFeedback: @Composable () -> Unit = { HomeControlFeedbackPreview() }
    /**
     * RowScope receivers fit these labels only into Row-scoped slots; the untyped lambdas have no
     * such limit.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = { Text(tr("重试")) }
    internal val connectDeviceText: @Composable RowScope.() -> Unit = { Text(tr("请连接可用设备")) }
    /**
     * Shows the same string as reloadButtonText, but the two are separate lambdas, so editing one
     * leaves the other unchanged.
     */
    internal val reloadText: @Composable RowScope.() -> Unit = { Text(tr("重新加载")) }
    internal val moreText: @Composable RowScope.() -> Unit = { Text(tr("更多")) }
    internal val reloadAccountText: @Composable RowScope.() -> Unit = { Text(tr("重新加载账户")) }
    /**
     * Sets its own size and weight, while the other labels use Text defaults.
     */
    internal val favoritesTitle: @Composable () -> Unit = { Text(tr("我喜欢的"), fontSize = 20.sp, fontWeight = FontWeight.Medium) }
    internal val reloadButtonText: @Composable RowScope.() -> Unit = { Text(tr("重新加载")) }
    /**
     * Draws nothing, for slots that require a composable but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = {}
    internal val doneText: @Composable RowScope.() -> Unit = { Text(tr("完成")) }
    internal val cancelText: @Composable RowScope.() -> Unit = { Text(tr("取消")) }
    internal val confirmText: @Composable RowScope.() -> Unit = { Text(tr("确定")) }
    internal val gotItText: @Composable RowScope.() -> Unit = { Text(tr("知道了")) }
    internal val titleText: @Composable () -> Unit = { Text(tr("提示")) }
}
