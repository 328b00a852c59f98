/*
 * Holds the two flags from a failed connection: suppress and retry.
 */
package com.pellato.supersound.nativeapp

data class SpeakerConnectionFailure(val suppress: Boolean, val retry: Boolean)
