/*
 * Derives music volume and audibility from user, conversation and timing state.
 */
package com.pellato.supersound.nativeapp

object MixPolicy {
    /**
     * Scales the clamped level by the time left over the fade window: 15 s left of 30 gives half
     * volume; deadline 0 disables fading.
     */
    fun volume(level: Float, deadline: Long, elapsed: Long, fadeSeconds: Int = 30): Float = level.coerceIn(0f, 1f) * if (deadline > 0 && fadeSeconds > 0) ((deadline - elapsed) / (fadeSeconds * 1_000f)).coerceIn(0f, 1f) else 1f

    fun audible(
        wanted: Boolean,
        paused: Boolean,
        conversation: Boolean,
        expires: Long,
        now: Long,
        deadline: Long,
        elapsed: Long,
    ): Boolean = wanted && !paused && !conversation && expires > now && (deadline == 0L || elapsed < deadline)
}
