package com.pellato.supersound.nativeapp

/**
 * Callbacks check accepts, so those from older revisions are rejected.
 */
class PlaybackRequests {
    private var revision = 0L
    var kind: PlaybackKind? = null
        private set

    fun begin(value: PlaybackKind): Pair<Long, Boolean> {
        // Music requests always advance the revision; other kinds only when the kind changes.
        val changed = value == PlaybackKind.MUSIC || kind != value
        if (changed) revision += 1
        kind = value
        return revision to changed
    }

    fun accepts(value: Long): Boolean = revision == value

    /**
     * Bumping the revision rejects every pending request.
     */
    fun clear() {
        revision += 1
        kind = null
    }
}
