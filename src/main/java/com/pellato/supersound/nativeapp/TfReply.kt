/*
 * Result of one exchange: success, status or filename, rejection flag.
 */
package com.pellato.supersound.nativeapp

data class TfReply(
    val ok: Boolean,
    val status: TfStatus? = null,
    val filename: String? = null,
    val rejected: Boolean = false,
)
