/*
 * Checks a payload's leading bytes against file signatures: kind "image" tests image headers such
 * as PNG, GIF and RIFF/WEBP, and any other kind tests audio headers.
 */
package com.pellato.supersound.nativeapp

object MediaSignature {
    fun accepts(kind: String, bytes: ByteArray): Boolean {
        // Reads an unsigned byte, or -1 past the end, so short input fails the match instead of
        // throwing.
        fun at(index: Int) = bytes.getOrNull(index)?.toInt()?.and(255) ?: -1
        fun ascii(text: String, offset: Int) = bytes.size >= offset + text.length && text.indices.all { at(offset + it) == text[it].code }
        return if (kind == "image") at(0) == 255 && at(1) == 216 && at(2) == 255 || at(0) == 137 && ascii("PNG\r\n\u001A\n", 1) || ascii("GIF87a", 0) || ascii("GIF89a", 0) || ascii("RIFF", 0) && ascii("WEBP", 8) else ascii("ID3", 0) || at(0) == 255 && at(1) != -1 && at(1) and 224 == 224 || ascii("RIFF", 0) && ascii("WAVE", 8) || ascii("ftyp", 4) || ascii("OggS", 0) || ascii("fLaC", 0)
    }
}
