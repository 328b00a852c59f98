/*
 * Splits a stream of printable ASCII bytes into whole frames, keeping an unfinished tail in
 * pending between feed calls. Each pass matches the buffer start against the echo and the fixed
 * prefixes. Fixed frames are cut at their known length, and a TF92 length comes from its hex byte
 * count. Text that fits nothing is dropped one character at a time until a frame start lines up.
 */
package com.pellato.supersound.nativeapp

class TfFrames {
    private var pending = ""

    fun clear() {
        pending = ""
    }

    fun feed(bytes: ByteArray, echo: String?): List<String> {
        // Any non-printable byte invalidates the buffered data
        if (bytes.any { it !in 32..126 }) {
            clear()
            return emptyList()
        }
        pending += bytes.toString(Charsets.US_ASCII)
        val roots = listOfNotNull(echo, "TF91", "TF92", "TF93", "BB3110A", "BB31119")
        val frames = mutableListOf<String>()
        while (pending.isNotEmpty()) {
            // The echo is listed first, so it wins over any fixed prefix that also matches.
            val root = roots.firstOrNull(pending::startsWith)
            if (root == null) {
                // Pending data may still grow into a known frame
                if (roots.any { it.startsWith(pending) }) break
                pending = pending.drop(1)
                continue
            }
            val length = when (root) {
                "TF91", "TF93" -> 14
                "TF92" -> {
                    if (pending.length < 15) break
                    val byteCount = pending.substring(12, 14).tfHex()
                    if (
                        byteCount !in 1..82 ||
                        pending[14] !in '0'..'1' ||
                        pending.substring(4, 12).tfHex() == null
                    ) {
                        pending = pending.drop(1)
                        continue
                    }
                    // A byte count of 0x10 (16) gives 15 + 32 = 47 characters.
                    15 + byteCount!! * 2
                }
                else -> root.length
            }
            if (pending.length < length) break
            val frame = pending.take(length)
            // Only one character is dropped, so a real frame starting inside the rejected text can
            // still be found.
            if (
                root == "TF92" &&
                frame.drop(15).any { it !in "0123456789ABCDEFabcdef" }
            ) {
                pending = pending.drop(1)
                continue
            }
            if (
                (root == "TF91" || root == "TF93") &&
                frame.parseTfStatus() == null
            ) {
                pending = pending.drop(1)
                continue
            }
            frames += frame
            pending = pending.drop(length)
        }
        return frames
    }
}
