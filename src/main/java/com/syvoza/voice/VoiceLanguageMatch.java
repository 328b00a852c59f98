package com.syvoza.voice;

import java.util.Locale;

public final class VoiceLanguageMatch {
    private VoiceLanguageMatch() {}

    /**
     * Falls back to the two-letter code when the locale has no three-letter one.
     */
    private static String language(Locale locale) {
        try {
            return locale.getISO3Language();
        } catch (Exception ignored) {
            return locale.getLanguage();
        }
    }

    private static String region(Locale locale) {
        try {
            return locale.getISO3Country();
        } catch (Exception ignored) {
            return locale.getCountry();
        }
    }

    private static String chineseScript(Locale locale) {
        if (!locale.getScript().isEmpty()) return locale.getScript();
        String country = region(locale);
        if (country.equals("TWN") || country.equals("HKG") || country.equals("MAC")) {
            return "Hant";
        }
        if (country.equals("CHN") || country.equals("SGP")) return "Hans";
        return "";
    }

    /**
     * Languages are compared by ISO 639-2 code where available. Chinese must also agree on script,
     * using the explicit script or inferring it from region. Unknown regions give "" and match
     * only each other. An empty requested language never matches.
     */
    public static boolean matches(Locale requested, Locale actual) {
        if (requested == null || actual == null || language(requested).isEmpty()) return false;
        if (!language(requested).equals(language(actual))) return false;
        return !language(requested).equals("zho") || chineseScript(requested).equals(chineseScript(actual));
    }
}
