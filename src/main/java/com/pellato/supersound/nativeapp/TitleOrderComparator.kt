/*
 * Sorts tracks by the position of their titles in a given list, so the tracks follow that list's
 * order.
 */
package com.pellato.supersound.nativeapp

import java.util.Comparator

private class TitleOrderComparator(private val natural: List<String>) : Comparator<Track> {
    override fun compare(first: Track, second: Track): Int =
        compareValues(rankIn(first), rankIn(second))
    // Titles missing from the natural order sort last.
    private fun rankIn(track: Track): Int {
        // indexOf returns the first match, so with the list ["B", "A"], track B ranks 0 and track
        // A ranks 1.
        val index = natural.indexOf(track.title)
        return if (index >= 0) index else Int.MAX_VALUE
    }
}
