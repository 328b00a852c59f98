/*
 * Ties a cancellation flag to one cancel action: attach stores it, or runs it at once if already
 * cancelled, and cancel sets the flag and runs it.
 */
package com.pellato.supersound.nativeapp

class RequestCancellation {
    @Volatile
    var cancelled = false
        private set
    private var cancelCall: (() -> Unit)? = null

    fun attach(cancel: () -> Unit): Boolean = synchronized(this) {
        if (cancelled) {
            cancel.invoke()
            false
        } else {
            cancelCall = cancel
            true
        }
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        val call = cancelCall
        // Cleared before invoking, so a repeated cancel runs nothing.
        cancelCall = null
        call?.invoke()
    }
}
