/*
 * Follows the device's replies to one sent command: each incoming frame goes through receive,
 * which returns null until a closing frame ends the exchange. Frames are ignored until the
 * command's own echo is seen. For TF01 and TF07, TF91 frames supply a status. For TF02 commands,
 * numbered hex chunks in TF92 frames are collected and checked against each other. At the close,
 * the chunks are joined and decoded into a filename, and the reply's first flag shows whether the
 * data that command expects arrived.
 */
package com.pellato.supersound.nativeapp

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class TfExchange(val command: String) {
    private var echoed = false
    private var status: TfStatus? = null
    private var encoding: Char? = null
    private val parts = linkedMapOf<Int, String>()
    private var total = 0
    private var invalid = false

    fun receive(frame: String): TfReply? {
        // Frames are only considered once the device has echoed the command back
        if (frame == command) {
            echoed = true
            return null
        }
        if (!echoed) return null
        // The status is taken only when the command is exactly TF01 or TF07, and a later TF91
        // frame replaces an earlier one.
        if (frame.startsWith("TF91") && command in setOf("TF01", "TF07")) {
            status = frame.parseTfStatus()
        } else if (frame.startsWith("TF92") && command.startsWith("TF02")) {
            addFilenamePart(frame)
        } else if (frame == "BB31119") return TfReply(false, status, rejected = true)
        else if (frame == "BB3110A") {
            val name = if (command.startsWith("TF02")) filename() else null
            // The first flag is whether a status is present for TF01/TF07, whether a name was
            // decoded for TF02 commands, and true for any other command.
            return TfReply(
                if (command in setOf("TF01", "TF07")) status != null else if (command.startsWith("TF02")) name != null else true,
                status,
                name
            )
        }
        return null
    }

    private fun addFilenamePart(frame: String) {
        // A part whose characters 4 to 7 differ from the command's is dropped without marking the
        // exchange invalid.
        if (!frame.regionMatches(4, command, 4, 4, ignoreCase = true)) return
        val index = frame.substring(8, 10).tfHex() ?: return
        val limit = frame.substring(10, 12).tfHex() ?: return
        val kind = frame[14]
        // The layout is: index in 8-9, part count in 10-11, encoding flag at 14, hex payload from
        // 15.
        val hex = frame.drop(15)
        // A part is rejected if it is out of range, disagrees with earlier parts or conflicts with a stored copy
        if (
            index !in 1..limit ||
            (total != 0 && (total != limit || encoding != kind)) ||
            parts[index]?.equals(hex, ignoreCase = true) == false
        ) {
            // The invalid flag never resets, so filename returns null for the rest of this
            // exchange; part 3 of a 2-part name does this.
            invalid = true
            return
        }
        total = limit
        encoding = kind
        parts[index] = hex
    }

    private fun filename(): String? {
        // Indices outside 1..total are never stored, so a size equal to total means every part is
        // present.
        if (invalid || total == 0 || parts.size != total) return null
        val raw = (1..total).joinToString("") { parts.getValue(it) }
        // Each two hex characters make one byte, so "4142" gives 0x41, 0x42.
        val bytes = ByteArray(raw.length / 2) {
            raw.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
        // Encoding flag '1' marks GBK, anything else is UTF-8
        val charset = if (encoding == '1') Charset.forName("GBK") else Charsets.UTF_8
        // A decoding error, a blank result or any control character yields null.
        return runCatching {
            val decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val value = decoder.decode(ByteBuffer.wrap(bytes)).toString()
            value.takeIf { it.isNotBlank() && !it.any { char -> char.isISOControl() } }
        }.getOrNull()
    }

}
