/*
 * Identifies an audio device by its display name and MAC address.
 */
package com.pellato.supersound.nativeapp

data class AudioProfileIdentity(val name: String, val mac: String)
