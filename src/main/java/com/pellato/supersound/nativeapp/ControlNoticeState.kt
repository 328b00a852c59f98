/*
 * Holds immutable state for a short-lived control notice. receive returns a new state for each
 * incoming message, and expire, called with the current time, clears the shown text once its
 * deadline passes.
 */
package com.pellato.supersound.nativeapp

data class ControlNoticeState(
    val lastMessage: String = "",
    val message: String = "",
    val expiresAt: Long = 0L,
) {
    fun receive(value: String, now: Long): ControlNoticeState =
        when {
            // A repeated message keeps the current state and does not restart its timer. For
            // example, "A", then a sending message, then "A" again shows "A" twice.
            value == lastMessage -> this
            // Blank and "sending" progress messages are tracked but not shown as a notice
            value.isBlank() || value in setOf("正在发送", "正在发送指令") ->
                ControlNoticeState(lastMessage = value)
            else -> ControlNoticeState(lastMessage = value, message = value, expiresAt = now + 2_600L)
        }

    fun expire(now: Long): ControlNoticeState =
        if (message.isNotEmpty() && now >= expiresAt) clear() else this

    fun clear(): ControlNoticeState = copy(message = "", expiresAt = 0L)
}
