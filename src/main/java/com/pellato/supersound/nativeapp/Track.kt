/*
 * Track metadata, with `kind` deciding whether a track plays as music or as sleep audio.
 */
package com.pellato.supersound.nativeapp

data class Track(
    val id: String,
    val title: String,
    val category: String,
    val cover: String = "",
    val sourceId: String = "",
    val categoryId: String = "",
    val localAudio: String = "",
    val localCover: String = "",
    val side: String = "",
    val artists: List<String> = emptyList(),
) {
    /**
     * Side "B" gives MUSIC; side "A" gives SLEEP; a blank side gives SLEEP when localAudio is set,
     * else MUSIC.
     */
    val kind: PlaybackKind get() = if (side != "A" && (side.isNotBlank() || localAudio.isBlank())) PlaybackKind.MUSIC else PlaybackKind.SLEEP
}
