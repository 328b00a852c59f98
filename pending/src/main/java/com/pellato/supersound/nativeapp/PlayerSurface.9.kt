package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setTestTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sleep timer sheet: a title row, a grid of minute presets and an "off" button.
@Composable
private fun ColumnScope.SleepTimerSheet(coordinator: AudioCoordinator, state: MutableState<Boolean>, scheme: ColorScheme) {
    DialogChrome()
    // Test tags are exposed as resource ids so the timer buttons can be found by UI automation.
    Column(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) { setTestTagsAsResourceId(true) }.height(340.dp).padding(horizontal = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Weight 1f lets the title take the leftover width, pushing the done button to the
            // row's end.
            Text(tr("睡眠定时"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = { setSheetVisible(state, false) }) { Text("完成") }
        }
        // Six presets chunked by three give two rows, 15/30/45 and 60/90/120. Each button has
        // weight 1f, so a row's buttons share its width equally.
        listOf(15, 30, 45, 60, 90, 120).chunked(3).forEach { row ->
            Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each preset's test tag carries its minute count, e.g. "player.timer.45", so UI
                // automation can pick a specific preset.
                row.forEach { minutes ->
                    TextButton(
                        onClick = {
                            coordinator.timer(minutes)
                            setSheetVisible(state, false)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .background(color = scheme.onSurface.copy(alpha = 0.08f), shape = RoundedCornerShape(12.dp))
                            .testTag("player.timer.$minutes"),
                    ) {
                        Text(tr("$minutes 分钟"), color = scheme.onSurface)
                    }
                }
            }
        }
        TextButton(
            onClick = {
                coordinator.timer(0)
                setSheetVisible(state, false)
            },
            modifier = Modifier.testTag("player.timer.off"),
        ) { Text("关闭定时") }
    }
}

private fun startTenSecondTimer(coordinator: AudioCoordinator, state: MutableState<Boolean>) {
    // This path takes seconds, unlike the preset buttons, which pass minutes to timer.
    coordinator.timerSeconds(10)
    setSheetVisible(state, false)
}

private fun hideSheet(state: MutableState<Boolean>) {
    setSheetOpen(state, false)
}
