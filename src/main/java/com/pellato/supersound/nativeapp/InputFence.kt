/*
 * Accepts only strictly increasing sequence numbers, so repeated or out-of-order ones are
 * rejected.
 */
package com.pellato.supersound.nativeapp

internal class InputFence {
    /**
     * Starting at -1 lets sequence 0 pass first.
     */
    private var last = -1L

    fun accept(sequence: Long): Boolean {
        if (sequence <= last) return false
        last = sequence
        return true
    }
}
