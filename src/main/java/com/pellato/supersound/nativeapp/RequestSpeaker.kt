/*
 * Immutable name and MAC pair, both defaulting to empty strings.
 */
package com.pellato.supersound.nativeapp

internal data class RequestSpeaker(val name: String = "", val mac: String = "")
