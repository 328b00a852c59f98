/*
 * Holds ready-made composable lambdas for button labels, dialog titles and bodies, icons and a
 * slider thumb, so callers can pass one shared instance into Material slots rather than building a
 * new lambda on each recomposition. Lambdas with a RowScope receiver fit row-based slots such as
 * button content, and the plain ones fit title, text or icon slots. None of them keeps state of
 * its own. Colors are read from MaterialTheme when they compose, so they follow the active theme.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambda instances used by the ParitySurfaces screens.
 */
internal object ComposableSingletonsParitySurfacesKt {
  /**
   * Uses the onSurfaceVariant color with a 12sp size and 16sp line height, so it reads as
   * secondary text next to labels that keep the default style.
   */
  internal val findSpeakerText: @Composable RowScope.() -> Unit = { Text(tr("查找新音箱"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp) }
  internal val connectDeviceText: @Composable RowScope.() -> Unit = { Text(tr("请连接可用设备")) }
  /**
   * Lays the symbol, an 8dp gap and the label out in the caller's row. The symbol takes the
   * primary color at 18dp.
   */
  internal val talkToAiContent: @Composable RowScope.() -> Unit = { TabSymbol(2, MaterialTheme.colorScheme.primary, 18.dp); Spacer(Modifier.width(8.dp)); Text(tr("与 AI 对话"), fontSize = 15.sp) }
  internal val keyboardIcon: @Composable () -> Unit = { TabSymbol(13, MaterialTheme.colorScheme.primary, 18.dp) }
  internal val enableWakeText: @Composable RowScope.() -> Unit = { Text(tr("启用语音唤醒"), fontSize = 13.sp) }
  internal val connectLaterText: @Composable RowScope.() -> Unit = { Text(tr("稍后连接")) }
  internal val audioPairingHelpText: @Composable () -> Unit = { Text(tr("请在系统设置 → 蓝牙中选择音箱的音频名称。BLE 控制连接不会自动完成音频配对。")) }
  internal val connectAudioTitle: @Composable () -> Unit = { Text(tr("连接音频蓝牙")) }
  internal val chooseSpeakerText: @Composable RowScope.() -> Unit = { Text(tr("选择蓝牙音箱")) }
  internal val refreshTracksText: @Composable RowScope.() -> Unit = { Text(tr("刷新曲目")) }
  internal val switchToTfModeText: @Composable RowScope.() -> Unit = { Text(tr("切换到 TF 卡模式")) }
  internal val previousTrackText: @Composable RowScope.() -> Unit = { Text(tr("上一曲")) }
  internal val nextTrackText: @Composable RowScope.() -> Unit = { Text(tr("下一曲")) }
  internal val previousPageText: @Composable RowScope.() -> Unit = { Text(tr("上一页")) }
  internal val nextPageText: @Composable RowScope.() -> Unit = { Text(tr("下一页")) }
  internal val previewFeedbackText: @Composable RowScope.() -> Unit = { Text("预览反馈") }
  /**
   * Ignores the SliderState it receives, so the thumb looks the same at every value. CircleShape
   * on a 20x14dp box gives a pill shape. The shadow is applied before the white background, so it
   * follows the same shape.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val brightnessThumb: @Composable (SliderState) -> Unit = { _ -> Box(modifier = Modifier.size(width = 20.dp, height = 14.dp).shadow(2.dp, shape = CircleShape).background(color = Color.White, shape = CircleShape)) }
  internal val closeIcon: @Composable () -> Unit = { TabSymbol(12, MaterialTheme.colorScheme.onSurface, 18.dp) }
  internal val switchLightText: @Composable RowScope.() -> Unit = { Text(tr("切换灯光"), fontSize = 12.sp) }
  internal val powerOffText: @Composable RowScope.() -> Unit = { Text(tr("关闭音箱"), color = MaterialTheme.colorScheme.error) }
  /**
   * Has the same body as powerOffText, so the power-off button and its confirm button look
   * identical.
   */
  internal val confirmPowerOffText: @Composable RowScope.() -> Unit = { Text(tr("关闭音箱"), color = MaterialTheme.colorScheme.error) }
  internal val powerOffTitle: @Composable () -> Unit = { Text(tr("关闭当前音箱？")) }
  internal val cancelText: @Composable RowScope.() -> Unit = { Text(tr("取消")) }
  internal val storageTitle: @Composable () -> Unit = { Text(tr("存储管理"), fontSize = 20.sp, fontWeight = FontWeight.Medium) }
  internal val refreshStorageText: @Composable RowScope.() -> Unit = { Text(tr("刷新空间信息")) }
  /**
   * Renders nothing and can fill a slot that must be given content but should stay blank.
   */
  internal val emptyContent: @Composable () -> Unit = { }
  /**
   * Centers a 12dp symbol inside a 30dp surfaceVariant circle, which gives a larger touch-sized
   * backdrop than the bare 18dp closeIcon.
   */
  internal val circledCloseIcon: @Composable () -> Unit = { Box(modifier = Modifier.size(30.dp).background(color = MaterialTheme.colorScheme.surfaceVariant, shape = CircleShape), contentAlignment = Alignment.Center) { TabSymbol(12, MaterialTheme.colorScheme.onSurfaceVariant, 12.dp) } }
}
