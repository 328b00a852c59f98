/*
 * Holds one speaker's details; identity prefers mac, then routeId, then name, and is empty unless
 * connected.
 */
package com.pellato.supersound.nativeapp

data class AudioSpeakerSnapshot(
    val name: String = "",
    val mac: String = "",
    val routeId: String = "",
    val connected: Boolean = false,
) {
    val identity: String get() = if (connected) mac.ifBlank { routeId.ifBlank { name } } else ""
}
