/*
 * Shows a sending status, waits 100 ms, then shows a sent status in the same state.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun sendHomeControlFeedback(message: MutableState<String>) {
    message.value = "正在发送"
    delay(100)
    message.value = "指令已发送"
}
