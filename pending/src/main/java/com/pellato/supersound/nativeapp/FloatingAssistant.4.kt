package com.pellato.supersound.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SendButtonLabel(
    controller: AssistantController,
    scheme: ColorScheme,
    draft: MutableState<String>
) {
    // Only the colour reflects the busy or blank state here; this label does not stop the tap.
    Text(
        tr("发送"),
        color = if (controller.busy || draft.value.isBlank()) Color.Gray else scheme.primary,
        fontSize = 14.sp
    )
}

// Clears the input, drops focus and the keyboard, then sends the typed text.
private fun sendQuery(manager: FocusManager, keyboard: SoftwareKeyboardController?, controller: AssistantController, draft: MutableState<String>) {
    // Read the draft before clearing it; the cleared state would otherwise be what gets sent.
    val query = draft.value
    draft.value = ""
    manager.clearFocus()
    keyboard?.hide()
    controller.sendText(query)
}

@Composable
private fun RowScope.SearchResultsLabel(controller: AssistantController, scheme: ColorScheme) {
    // The two tab labels read the same queueTab flag, so exactly one of them is highlighted at a
    // time.
    Text(
        tr("搜索结果"),
        color = if (!controller.queueTab) scheme.primary else scheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}

private fun selectSearchTab(controller: AssistantController) {
    controller.queueTab = false
}

@Composable
private fun RowScope.QueueLabel(controller: AssistantController, scheme: ColorScheme) {
    Text(
        tr("播放队列"),
        color = if (controller.queueTab) scheme.primary else scheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}

private fun selectQueueTab(controller: AssistantController) {
    controller.queueTab = true
}

@Composable
private fun RowScope.MoreLabel(scheme: ColorScheme) {
    Text(tr("更多"), color = scheme.primary, fontSize = 12.sp)
}

private fun showMore(controller: AssistantController) {
    controller.more()
}

@Composable
private fun RowScope.InputTabLabel(scheme: ColorScheme) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        TabSymbol(13, scheme.onSurface, 14.dp)
        Text(tr("输入"), color = scheme.onSurface, fontSize = 12.sp)
    }
}

private fun openInputFromTab(controller: AssistantController) {
    controller.openKeyboard()
}

@Composable
private fun RowScope.WakeLabel(scheme: ColorScheme) {
    Text(tr("启用语音唤醒"), color = scheme.onSurface, fontSize = 12.sp)
}

/**
 * This sets the wake flag directly, unlike turnOnWake, which goes through enableWake.
 */
private fun setWakeEnabled(controller: AssistantController, enabled: Boolean) {
    controller.wake = enabled
}

private fun turnOnWake(controller: AssistantController) {
    controller.enableWake()
}

/**
 * The "package:" URI opens this app's own details page. No FLAG_ACTIVITY_NEW_TASK is added, so the
 * context should be an Activity.
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
    )
}

@Composable
private fun SettingsIcon(scheme: ColorScheme) {
    SystemSymbol(
        android.R.drawable.ic_menu_preferences,
        scheme.onSurface,
        20.dp
    )
}

private fun SemanticsPropertyReceiver.setSettingsDescription() {
    contentDescription = tr("打开系统设置")
}

private fun SemanticsPropertyReceiver.setOrbDescription(controller: AssistantController) {
    // While phase is exactly "listening" the orb is announced as the control that ends speaking,
    // so screen readers match what a tap will do.
    contentDescription = tr(if (controller.phase == "listening") "结束说话" else "AI 语音小球")
}

private fun openInputFromHint(controller: AssistantController) {
    controller.openKeyboard()
}

private fun tapOrb(controller: AssistantController) {
    controller.orbTap()
}
