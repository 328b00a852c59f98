/*
 * Maps locale tags to speech-model decisions. English and both Mandarin tags are bundled.
 * Vietnamese, French, Italian and Arabic also count as local models. Only en, fr, it and ar are
 * downloadable. Mandarin tags use their own model id. Null is tolerated by every locale check.
 * resource builds a URL only from the fixed base and listed file names.
 */
package com.syvoza.voice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public final class SpeechPackPolicy {
    public static final String MODEL_ID = "supertonic3-int8-20260511";
    public static final String MANDARIN_MODEL_ID =
            "aishell3-vits-zh-20240406";
    public static final String BASE =
            "https://service.example/downloads/supersound/voice-packs/"
                    + MODEL_ID + "/";
    public static final String[] FILES = {
            "duration_predictor.int8.onnx",
            "text_encoder.int8.onnx",
            "vector_estimator.int8.onnx",
            "vocoder.int8.onnx",
            "tts.json",
            "unicode_indexer.bin",
            "voice.bin"
    };

    private SpeechPackPolicy() { }


    public static boolean bundled(String locale) {
        return "en".equals(locale) || mandarin(locale);
    }

    public static boolean mandarin(String locale) {
        return "zh-Hans".equals(locale) || "zh-Hant".equals(locale);
    }

    /** Languages served by an on-device speech model. */
    public static boolean localModel(String locale) {
        // "vi" is local here but is neither bundled nor downloadable.
        return bundled(locale) || "vi".equals(locale) || "fr".equals(locale)
                || "it".equals(locale) || "ar".equals(locale);
    }

    public static String modelId(String locale) {
        return mandarin(locale) ? MANDARIN_MODEL_ID : MODEL_ID;
    }

    public static boolean downloadable(String locale) {
        return locale != null
                && (locale.equals("en") || locale.equals("fr")
                || locale.equals("it") || locale.equals("ar"));
    }

    public static URL resource(String base, String file) throws MalformedURLException {
        // Both the base and the file name must match exactly, so "../voice.bin" or a different
        // base throws MalformedURLException instead of producing a URL.
        if(!BASE.equals(base) || !Arrays.asList(FILES).contains(file)) {
            throw new MalformedURLException("SPEECH_PACK_INVALID");
        }
        return new URL(BASE + file);
    }
}
