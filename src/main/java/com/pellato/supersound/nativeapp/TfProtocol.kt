/*
 * Parses fixed-width status frames into TfStatus and formats track indexes as four-digit uppercase
 * hex.
 */
package com.pellato.supersound.nativeapp

fun parseTfStatus(frame: String): TfStatus? {
    if (frame.length != 14 || (!frame.startsWith("TF91") && !frame.startsWith("TF93"))) return null
    val count = tfHex(frame.substring(5, 9)) ?: return null
    val current = tfHex(frame.substring(9, 13)) ?: return null
    val play = frame.last().digitToIntOrNull() ?: return null
    // Layout: 0-3 prefix, 4 ready flag, 5-8 count, 9-12 current, 13 playback digit; current above
    // count is rejected.
    if (frame[4] !in '0'..'1' || play !in 0..2 || current > count) return null
    return TfStatus(frame[4] == '1', count, current, play)
}
fun tfHex(value: String): Int? = if (value.isNotEmpty() && value.all { it in "0123456789ABCDEFabcdef" }) value.toIntOrNull(16) else null
@JvmName("parseTfStatusReceiver")
fun String.parseTfStatus() = parseTfStatus(this)
@JvmName("tfHexReceiver")
fun String.tfHex() = tfHex(this)
/**
 * E.g. 26 gives "001A".
 */
fun tfIndex(value: Int) = value.toString(16).uppercase().padStart(4, '0')
