/*
 * Immutable record pairing an identifier and title with a string payload.
 */
package com.pellato.supersound.nativeapp

data class SpeakerAction(val id: String, val title: String, val payload: String)
