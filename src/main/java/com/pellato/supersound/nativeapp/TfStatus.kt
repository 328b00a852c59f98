/*
 * Device status: ready flag, track count, current track, playback.
 */
package com.pellato.supersound.nativeapp

data class TfStatus(
    val ready: Boolean,
    val count: Int,
    val current: Int,
    val playback: Int,
)
