/*
 * Kinds of playback; music requests always start a new revision.
 */
package com.pellato.supersound.nativeapp

enum class PlaybackKind {
    MUSIC,
    SLEEP
}
