/*
 * Sizes a cache budget in bytes from total, free and already-cached storage.
 */
package com.pellato.supersound.nativeapp

object NativeCachePolicy {
    const val GIB = 1024L * 1024L * 1024L
    const val MIB = 1024L * 1024L
    const val MAX_AGE = 24L * 60L * 60L * 1_000L

    fun reserve(total: Long): Long = (total.coerceAtLeast(0) / 50).coerceIn(GIB, 2L * GIB)

    fun budget(total: Long, free: Long, cached: Long): Long {
        if (total <= 0 || free < 0 || cached < 0) return 0
        // Saturate instead of overflowing when free + cached exceeds Long.MAX_VALUE.
        val available = minOf(total, if (free <= Long.MAX_VALUE - cached) free + cached else Long.MAX_VALUE)
        // Takes the smallest of 2 GiB, 5% of total, 10% of available, and available minus reserve,
        // where reserve is 2% of total kept within 1 to 2 GiB.
        return minOf(2L * GIB, total / 20, available / 10, (available - reserve(total)).coerceAtLeast(0))
    }
}
