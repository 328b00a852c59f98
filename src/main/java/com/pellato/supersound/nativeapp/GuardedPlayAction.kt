/*
 * Click handler that plays a track inside MainActivity.guarded, passing it the auth-page and
 * notice states.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState

internal class GuardedPlayAction(
    private val activity: MainActivity,
    private val track: Track,
    private val savedRows: MutableState<List<Track>>,
    private val authPage: MutableState<Boolean>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        MainActivity.guarded(activity, authPage, notice) {
            // savedRows is read when the block runs, not when the handler is built.
            activity.audio.play(track, candidates = savedRows.value)
        }
    }
}
