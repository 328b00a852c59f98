/*
 * Splits text into trimmed chunks for speech. It cuts at sentence punctuation where it can, then
 * after the last whitespace, and otherwise at a hard code-point cap. chunks caps every chunk at
 * 120 code points. chunksFastFirst caps the first chunk at 60 when more than 80 code points
 * remain, lets that chunk end at a comma or semicolon, and ignores periods between digits.
 */
package com.syvoza.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OfflineSpeechPolicy {
    public static final int FIRST_CHUNK = 60;
    public static final int MAX_CHUNK = 120;
    public static final int MAX_TEXT = 500;
    public static final long MAX_MILLIS = 175_000L;

    private OfflineSpeechPolicy() { }

    /**
     * Exact, case-sensitive match, so "en" passes but "en-US" does not, and null returns false.
     */
    public static boolean supported(String locale) {
        return Arrays.asList("en", "zh-Hans", "zh-Hant", "fr", "it", "ar").contains(locale);
    }

    public static List<String> chunks(String text) {
        return chunks(text, false);
    }

    public static List<String> chunksFastFirst(String text) {
        return chunks(text, true);
    }

    private static List<String> chunks(String text, boolean fast) {
        // Length is counted in code points, so a surrogate pair counts once toward the 500 limit.
        if (text == null || text.trim().isEmpty() || text.codePointCount(0, text.length()) > MAX_TEXT) {
            throw new IllegalArgumentException("SPEECH_TEXT_INVALID");
        }
        List<String> result = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int limit = text.length();
            int remaining = text.codePointCount(start, limit);
            // Example: in fast mode with 100 code points left and no chunk yet, maxChunk is 60 and
            // limit is the char index 60 code points ahead; every later chunk uses 120.
            int maxChunk = fast && result.isEmpty() && remaining > 80
                    ? FIRST_CHUNK
                    : MAX_CHUNK;
            if (remaining > maxChunk) {
                limit = text.offsetByCodePoints(start, maxChunk);
            }
            int softBoundary = -1;
            while (end < limit) {
                int codePoint = text.codePointAt(end);
                end += Character.charCount(codePoint);
                if (Character.isWhitespace(codePoint)) {
                    softBoundary = end;
                }
                boolean strongBoundary = codePoint == '.'
                        || codePoint == '!'
                        || codePoint == '?'
                        || codePoint == '\n'
                        || codePoint == 0x061b
                        || codePoint == '؟'
                        || codePoint == 0x3002
                        || (fast && (codePoint == 0xff01 || codePoint == 0xff1f));
                // Only in fast mode is a period with digits on both sides, as in "3.5", not
                // treated as a sentence end.
                if (fast && codePoint == '.' && decimal(text, end - 1, end)) {
                    strongBoundary = false;
                }
                // The first fast chunk may end at a comma, fullwidth comma or semicolon once it
                // holds at least 24 code points, unless the mark sits between digits, as in
                // "1,000".
                boolean softBoundaryForFirstPlayback = fast
                        && result.isEmpty()
                        && (codePoint == ',' || codePoint == 0xff0c || codePoint == ';')
                        && text.codePointCount(start, end) >= 24
                        && !decimal(text, end - 1, end);
                // This compares char indices, so punctuation within the first eight chars never
                // ends a chunk.
                if ((strongBoundary || softBoundaryForFirstPlayback)
                        && end > start + 8) {
                    break;
                }
            }
            // When the scan hit the hard cap before the text's end, back up to just after the last
            // whitespace; trim removes that space.
            if (end == limit && limit < text.length() && softBoundary > start) {
                end = softBoundary;
            }
            // A shortened first chunk that would cut through a Latin word or
            // number is extended to the end of that word, up to MAX_CHUNK.
            if (fast
                    && maxChunk < MAX_CHUNK
                    && end == limit
                    && softBoundary < 0
                    && limit < text.length()
                    && wordCharacter(text.codePointBefore(limit))
                    && wordCharacter(text.codePointAt(limit))) {
                int fallbackLimit = remaining > MAX_CHUNK
                        ? text.offsetByCodePoints(start, MAX_CHUNK)
                        : text.length();
                while (end < fallbackLimit
                        && wordCharacter(text.codePointAt(end))) {
                    end += Character.charCount(text.codePointAt(end));
                }
            }
            String chunk = text.substring(start, end).trim();
            if (!chunk.isEmpty()) {
                result.add(chunk);
            }
            // start moves to the untrimmed end, so no text is skipped or repeated.
            start = end;
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("SPEECH_TEXT_INVALID");
        }
        return result;
    }

    private static boolean decimal(String text, int start, int end) {
        return start > 0
                && end < text.length()
                && Character.isDigit(text.codePointBefore(start))
                && Character.isDigit(text.codePointAt(end));
    }

    /**
     * Digits of any script count, but letters only in Latin script, so a CJK or Arabic letter
     * never extends a chunk.
     */
    private static boolean wordCharacter(int code) {
        if (Character.isDigit(code)) {
            return true;
        }
        return Character.isLetter(code)
                && Character.UnicodeScript.of(code)
                == Character.UnicodeScript.LATIN;
    }
}
