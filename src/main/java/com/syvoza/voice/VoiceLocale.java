/*
 * Maps the six supported voice locale tags to Java locales, and derives from them the search
 * language parameter and the Accept-Language header. Any other tag, or null, throws
 * IllegalArgumentException.
 */
package com.syvoza.voice;

import java.util.Locale;

public final class VoiceLocale {
    private VoiceLocale() {}

    public static Locale speech(String value) {
        if (value == null) throw new IllegalArgumentException("Unsupported voice locale");
        switch (value) {
            case "zh-Hans": return Locale.SIMPLIFIED_CHINESE;
            case "en": return Locale.US;
            case "fr": return Locale.FRANCE;
            case "it": return Locale.ITALY;
            case "ar": return Locale.forLanguageTag("ar");
            case "zh-Hant": return Locale.TRADITIONAL_CHINESE;
            default: throw new IllegalArgumentException("Unsupported voice locale");
        }
    }

    public static String searchLanguage(String value) {
        // speech() is called here only to reject unsupported tags. For example, zh-Hans becomes
        // zh-hans.
        speech(value);
        return value.toLowerCase(Locale.ROOT);
    }

    public static String acceptLanguage(String value) {
        String preferred = speech(value).toLanguageTag();
        String primary = speech(value).getLanguage();
        // For en the result is "en-US,en;q=0.9", and for zh-Hans it is "zh-CN,zh;q=0.9". For ar,
        // the tag and the language are both "ar", so the result is just "ar".
        if (preferred.equals(primary)) return preferred;
        return preferred + "," + primary + ";q=0.9";
    }
}
