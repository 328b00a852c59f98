/*
 * Builds a deduplicated order of track ids and finds the neighbour used for skipping.
 */
package com.pellato.supersound.nativeapp

object MusicQueuePolicy {
    /**
     * current is appended so it is always included, after any candidates.
     */
    fun orderedIds(candidates: List<String>, current: String): List<String> = (candidates + current).filter(String::isNotBlank).distinct()

    fun adjacent(ids: List<String>, current: String, direction: Int): String? {
        val clean = ids.filter(String::isNotBlank).distinct()
        val index = clean.indexOf(current)
        // Wraps around: in [a, b, c], a with direction -1 gives c; at least two distinct ids are
        // needed.
        return if (clean.size < 2 || index < 0 || direction !in listOf(-1, 1)) null else clean[(index + direction + clean.size) % clean.size]
    }

    fun canSkip(music: Boolean, interacting: Boolean, loading: Boolean, ids: List<String>, current: String): Boolean = music && !interacting && !loading && adjacent(ids, current, 1) != null
}
