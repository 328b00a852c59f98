/*
 * Holds known audio devices, with a flag marking the list complete.
 */
package com.pellato.supersound.nativeapp

data class AudioProfileSnapshot(
    val devices: List<AudioProfileIdentity> = emptyList(),
    val complete: Boolean = false,
)
