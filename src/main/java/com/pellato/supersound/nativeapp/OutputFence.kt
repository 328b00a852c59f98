/*
 * Filters ordered output events so that after interrupt() nothing passes until a response.started
 * or response.cancelled with a newer generation resets the fence.
 */
package com.pellato.supersound.nativeapp

internal class OutputFence {
    @Volatile
    var generation = 0L
        private set
    var lastSequence = -1L
        private set
    @Volatile
    var blocked = false
        private set

    fun interrupt(): Long {
        blocked = true
        return generation
    }

    fun accept(sequence: Long, incoming: Long, type: String): Boolean {
        // Example: lastSequence 5, generation 2, blocked; seq 6 started gen 2 is rejected, while
        // seq 7 started gen 3 sets generation 3, unblocks and returns true.
        if (sequence <= lastSequence || incoming < generation) return false
        if (
            blocked &&
            (type == "response.started" || type == "response.cancelled") &&
            incoming <= generation
        ) return false
        // Events that pass these checks advance the sequence even if they are then refused while
        // blocked.
        lastSequence = sequence
        if (type == "response.started" || type == "response.cancelled") {
            generation = incoming
            blocked = false
        }
        return !blocked && incoming == generation
    }
}
