/*
 * Serializes a JSONObject to text, then rewrites each escaped forward slash as a plain slash and
 * leaves every other escape pair unchanged.
 */
package com.pellato.supersound.nativeapp

import org.json.JSONObject

/**
 * Serializes request bodies to JSON text without the optional escaping of forward slashes.
 */
internal object JsonRequestEncoder {
    @JvmStatic
    fun encode(body: JSONObject): String = withoutEscapedSlashes(body.toString())

    internal fun withoutEscapedSlashes(serialized: String): String {
        // Returns the input unchanged when it contains no escaped slash.
        if (!serialized.contains("\\/")) return serialized
        return StringBuilder(serialized.length).apply {
            var index = 0
            while (index < serialized.length) {
                val character = serialized[index]
                // A backslash and the character after it are copied as a pair. In the text a\\/b,
                // the escaped backslash stays whole and the / is left alone, and only \/ loses its
                // backslash.
                if (character == '\\' && index + 1 < serialized.length) {
                    val next = serialized[index + 1]
                    if (next != '/') append('\\')
                    append(next)
                    index += 2
                } else {
                    append(character)
                    index += 1
                }
            }
        }.toString()
    }
}
