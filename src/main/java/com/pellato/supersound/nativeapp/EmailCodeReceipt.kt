/*
 * Holds the limits of a sent email code: when a retry is allowed, and whether it still matches an
 * email and purpose before expiring.
 */
package com.pellato.supersound.nativeapp

data class EmailCodeReceipt(
    val id: String,
    val email: String,
    val purpose: String,
    val retryAt: Long,
    val expiresAt: Long
) {
    /**
     * Rounds up to whole seconds: 1500 ms left gives 2, and any time past retryAt gives 0.
     */
    fun remaining(now: Long): Int = ((retryAt - now).coerceAtLeast(0L) + 999L).let { (it / 1000L).toInt() }
    fun usable(email: String, purpose: String, now: Long): Boolean =
        this.email == email && this.purpose == purpose && now < expiresAt
}
