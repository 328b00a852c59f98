package com.pellato.supersound.nativeapp

object MediaSignature {
    fun accepts(kind: String, b: ByteArray): Boolean {
        // Bytes are read unsigned (0..255). An index past the end gives -1, so short arrays never
        // match.
        fun at(index: Int) = b.getOrNull(index)?.toInt()?.and(255) ?: -1
        fun ansi(text: String, offset: Int) = b.size >= offset + text.length && text.indices.all { at(offset + it) == text[it].code }
        // Only leading signature bytes are checked. Any kind other than "image" is treated as
        // audio.
        return if (kind == "image") at(0) == 255 && at(1) == 216 && at(2) == 255 || at(0) == 137 && ansi("PNG\r\n\u001A\n", 1) || ansi("GIF87a", 0) || ansi("GIF89a", 0) || ansi("RIFF", 0) && ansi("WEBP", 8) else ansi("ID3", 0) || at(0) == 255 && at(1) != -1 && at(1) and 224 == 224 || ansi("RIFF", 0) && ansi("WAVE", 8) || ansi("ftyp", 4) || ansi("OggS", 0) || ansi("fLaC", 0)
    }
}
